/*
 * Base dialog whose view comes from a data-binding inflater that the subclass supplies. The
 * framework's onCreateView builds the binding, passes it to the subclass hook, then returns its
 * root as the dialog's content.
 */
package dk.soldavo.ehealth.futkol.android

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.DialogFragment

private typealias BindingInflater<T> = (LayoutInflater) -> T

abstract class BaseDataBindingDialogFragment<out T : ViewDataBinding> : DialogFragment() {

    abstract val bindingInflater: BindingInflater<@UnsafeVariance T>

    /**
     * Created once per instance, on first access.
     */
    val binding by lazy { bindingInflater(layoutInflater) }

    abstract fun onCreateView(binding: @UnsafeVariance T)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        onCreateView(binding)
        return binding.root
    }
}
