/*
 * Gives the video call screen's views to code as typed final fields, so each is looked up only
 * once. inflate builds the layout without attaching it to a parent, and the private constructor
 * finds each view by its id. The two renderer fields are WebRTC SurfaceViewRenderer views.
 */
package dk.soldavo.ehealth.futkol.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import org.webrtc.SurfaceViewRenderer;

import dk.soldavo.ehealth.futkol.R;
import dk.soldavo.ehealth.futkol.widgets.MaterialStateButton;

public class ActivityVideoViewBinding extends ViewDataBinding {
    public final MaterialStateButton audio;
    public final ImageButton disconnect;
    public final SurfaceViewRenderer localRenderer;
    public final TextView participants;
    public final ImageView participantsIcon;
    public final SurfaceViewRenderer remoteRenderer;
    public final MaterialStateButton video;

    private ActivityVideoViewBinding(View root) {
        super(root);
        // findViewById returns null when the layout has no view with that id. A renamed id
        // therefore shows up later as a null field, not as an error here.
        audio = root.findViewById(R.id.audio);
        disconnect = root.findViewById(R.id.disconnect);
        localRenderer = root.findViewById(R.id.localRenderer);
        participants = root.findViewById(R.id.participants);
        participantsIcon = root.findViewById(R.id.participantsIcon);
        remoteRenderer = root.findViewById(R.id.remoteRenderer);
        video = root.findViewById(R.id.video);
    }

    public static ActivityVideoViewBinding inflate(LayoutInflater inflater) {
        // Passing a null parent with attach set to false leaves the root detached and without
        // parent layout params until the caller places it.
        return new ActivityVideoViewBinding(inflater.inflate(R.layout.activity_video_view, null, false));
    }
}
