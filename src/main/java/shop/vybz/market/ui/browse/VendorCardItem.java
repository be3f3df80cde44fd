package shop.vybz.market.ui.browse;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

import shop.vybz.market.core.network.ApiVendorSummary;
import shop.vybz.market.ui.Navigator;

/**
 * Item body for the vendor list: draws one wide store card per entry, opening it through
 * navigator.
 */
public final class VendorCardItem extends Lambda implements Function4 {
    final List items;
    final Navigator navigator;

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
        int dirty;
        // Low two bits unset means the scope must be checked: 4 changed, 2 same.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Skip when neither the scope nor the index changed
        if ((dirty & 0x93) == 146 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
        }
        // index must lie within items; List.get throws otherwise.
        ApiVendorSummary store = (ApiVendorSummary) items.get(index);
        composer.startReplaceGroup(-1397922985);
        ComposerKt.sourceInformation(composer, "C*147@6911L42,147@6889L64:StoreScreens.kt#4cmeab");
        ComposerKt.sourceInformationMarkerStart(composer, 2033116374, "CC(remember):StoreScreens.kt#9igjgp");
        // navigator is compared with changed, by equality, not by instance as the chip items
        // compare the view model.
        boolean invalid = composer.changed(navigator) | composer.changed(store);
        Object remembered = composer.rememberedValue();
        // The callback is rebuilt on first composition or when navigator or store changes.
        if (invalid || remembered == Composer.Companion.getEmpty()) {
            remembered = (Function0) new StoreScreensKt$StoresScreen$1$1$7$1$2$1$1(navigator, store);
            composer.updateRememberedValue(remembered);
        }
        Function0 onClick = (Function0) remembered;
        ComposerKt.sourceInformationMarkerEnd(composer);
        StoreScreensKt.StoreCardWide(store, onClick, composer, 0);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }

    public VendorCardItem(List items, Navigator navigator) {
        super(4);
        this.items = items;
        this.navigator = navigator;
    }
}
