package shop.vybz.market.ui.browse;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.ChipKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.State;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import shop.vybz.market.core.network.ApiAvenue;

/**
 * Item body for the avenue list: one filter chip per entry, selected when the screen state's
 * avenue equals that entry's id.
 */
public final class AvenueChipItem extends Lambda implements Function4 {
    final List items;
    final StoresViewModel viewModel;
    final State stateDelegate;

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
        int dirty;
        // When the low two bits are zero, the caller knows nothing about the scope, so the
        // composer is asked: 4 means changed, 2 means same.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(scope) ? 4 : 2);
        } else {
            dirty = changed;
        }
        // Same for the index in bits 0x30: 32 changed, 16 same.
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
        ApiAvenue avenue = (ApiAvenue) items.get(index);
        composer.startReplaceGroup(-501068806);
        ComposerKt.sourceInformation(composer, "C*119@5439L35,120@5512L49,117@5323L265:StoreScreens.kt#4cmeab");
        // areEqual accepts null, so a null avenue in state selects only an entry whose id is null.
        boolean selected = Intrinsics.areEqual(StoreScreensKt.StoresScreen$lambda$0(stateDelegate).getAvenue(),
                avenue.getId());
        ComposerKt.sourceInformationMarkerStart(composer, -1124538685, "CC(remember):StoreScreens.kt#9igjgp");
        // The non-short-circuit | makes both checks run on every pass, so each stores its value
        // for the next comparison.
        boolean invalid = composer.changedInstance(viewModel) | composer.changed(avenue);
        Object remembered = composer.rememberedValue();
        // Empty means first composition; the click callback is also rebuilt when the view model
        // instance or the avenue changes.
        if (invalid || remembered == Composer.Companion.getEmpty()) {
            remembered = (Function0) new StoreScreensKt$StoresScreen$1$1$4$1$2$1$1(viewModel, avenue);
            composer.updateRememberedValue(remembered);
        }
        Function0 onClick = (Function0) remembered;
        ComposerKt.sourceInformationMarkerEnd(composer);
        ChipKt.FilterChip(selected, onClick,
                (Function2) ComposableLambdaKt.rememberComposableLambda(-1228695853, true,
                new StoreScreensKt$StoresScreen$1$1$4$1$2$2(avenue), composer, 54), null, false, null, null, null, null,
                null, null, null, composer, 384, 0, 4088);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }

    public AvenueChipItem(List items, StoresViewModel viewModel, State stateDelegate) {
        super(4);
        this.items = items;
        this.viewModel = viewModel;
        this.stateDelegate = stateDelegate;
    }
}
