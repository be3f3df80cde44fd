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

import shop.vybz.market.core.network.ApiLane;

/**
 * Item body for the lane list: one filter chip per entry, selected when the screen state's lane
 * equals that entry's id.
 */
public final class LaneChipItem extends Lambda implements Function4 {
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
        // Low two bits unset means the scope must be checked: 4 changed, 2 same.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(scope) ? 4 : 2);
        } else {
            dirty = changed;
        }
        // Index is checked the same way in bits 0x30: 32 changed, 16 same.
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
        ApiLane lane = (ApiLane) items.get(index);
        composer.startReplaceGroup(780009812);
        ComposerKt.sourceInformation(composer, "C*132@6135L152,135@6329L19,130@6015L364:StoreScreens.kt#4cmeab");
        // areEqual accepts null, so a null lane in state selects only an entry whose id is null.
        boolean selected = Intrinsics.areEqual(StoreScreensKt.StoresScreen$lambda$0(stateDelegate).getLane(),
                lane.getId());
        ComposerKt.sourceInformationMarkerStart(composer, 302259899, "CC(remember):StoreScreens.kt#9igjgp");
        // stateDelegate is part of the key because this callback captures it, unlike the avenue
        // one; | keeps all three checks running.
        boolean invalid = composer.changedInstance(viewModel) | composer.changed(stateDelegate)
                | composer.changed(lane);
        Object remembered = composer.rememberedValue();
        // Rebuilt on first composition or when the view model instance, state holder or lane
        // changes.
        if (invalid || remembered == Composer.Companion.getEmpty()) {
            remembered = (Function0) new StoreScreensKt$StoresScreen$1$1$5$1$2$1$1(viewModel, lane,
                    stateDelegate);
            composer.updateRememberedValue(remembered);
        }
        Function0 onClick = (Function0) remembered;
        ComposerKt.sourceInformationMarkerEnd(composer);
        ChipKt.FilterChip(selected, onClick,
                (Function2) ComposableLambdaKt.rememberComposableLambda(-1766146218, true,
                new StoreScreensKt$StoresScreen$1$1$5$1$2$2(lane), composer, 54), null, false, null, null, null, null,
                null, null, null, composer, 384, 0, 4088);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }

    public LaneChipItem(List items, StoresViewModel viewModel, State stateDelegate) {
        super(4);
        this.items = items;
        this.viewModel = viewModel;
        this.stateDelegate = stateDelegate;
    }
}
