/*
 * Adapts four callbacks to Function1. They print a collection element without printing the
 * collection into itself, forward a credential click to the autofill sheet, toast an
 * authentication error, or call a Function0 and ignore the argument.
 */
package unnamed;

import com.syvinix.app.MainActivity;
import com.syvinix.app.autofill.AutofillBottomSheetActivity;

import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * One Function1 type for several callbacks; caseId selects the behaviour and target holds what
 * that case casts it to.
 */
public final class CallbackDispatcher implements Function1<Object, Object> {
    public final int caseId;
    public final Object target;

    public CallbackDispatcher(Object obj, int caseId) {
        this.caseId = caseId;
        this.target = obj;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.caseId) {
            case 0:
                Object collection = this.target;
                // An element that is the collection itself prints as a marker string instead of
                // recursing, for example a list that contains itself.
                return obj == ((AbstractCollection) collection) ? "(this Collection)" : String.valueOf(obj);
            case 1:
                return AutofillBottomSheetActivity.onCredentialClicked((AutofillBottomSheetActivity) this.target,
                        (AutofillBottomSheetActivity.CredentialItem) obj);
            case 2:
                String str = (String) obj;
                // A null error string throws here, before the toast text is built.
                Intrinsics.checkNotNullParameter(str, "err");
                ((MainActivity) this.target).showToast("Authentication failed: ".concat(str));
                return Unit.INSTANCE;
            default:
                Function0 function = (Function0) this.target;
                // The argument must be non-null but is otherwise unused, and the result is
                // whatever the wrapped function returns.
                Intrinsics.checkNotNullParameter(obj, "it");
                return function.invoke();
        }
    }
}
