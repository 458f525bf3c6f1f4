package androidx.databinding;

/**
 * The app's binding component. No layout uses a BindingAdapter declared as an instance method, so
 * it has no getters.
 */
public interface DataBindingComponent {
}
