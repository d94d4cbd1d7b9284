/*
 * Gives the close-call dialog's two buttons to code as final fields, looked up once by id. inflate
 * builds the dialog layout with no parent attached.
 */
package dk.soldavo.ehealth.futkol.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

import dk.soldavo.ehealth.futkol.R;

public class VideoCloseDialogBinding extends ViewDataBinding {
    public final MaterialButton closeCallButton;
    public final MaterialButton stayButton;

    private VideoCloseDialogBinding(View root) {
        super(root);
        // Either field is null if the layout lacks that id, because findViewById returns null
        // instead of failing.
        closeCallButton = root.findViewById(R.id.closeCallButton);
        stayButton = root.findViewById(R.id.stayButton);
    }

    public static VideoCloseDialogBinding inflate(LayoutInflater inflater) {
        return new VideoCloseDialogBinding(inflater.inflate(R.layout.video_close_dialog, null, false));
    }
}
