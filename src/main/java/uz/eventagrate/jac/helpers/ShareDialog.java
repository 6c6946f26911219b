/*
 * Shows a two-button share dialog and reports the Facebook or other choice through
 * ShareOnClickListener. The host activity receives the click if it implements the interface;
 * otherwise the target fragment set by newInstance does.
 */
package uz.eventagrate.jac.helpers;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import uz.eventagrate.jac.R;

public class ShareDialog extends DialogFragment implements View.OnClickListener{

    public interface ShareOnClickListener{
        public void shareFacebook();
        public void shareOther();
    }

    /**
     * A listener that is not a Fragment is caught and leaves no target fragment, so the host
     * activity must then implement ShareOnClickListener.
     */
    public static ShareDialog newInstance(ShareOnClickListener listener) {
        ShareDialog f = new ShareDialog();

        try{
            f.setTargetFragment((Fragment) listener, 1234);
        }catch (ClassCastException ex){
            
        }

        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_dialog_layout, container);
        getDialog().setCancelable(true);
        getDialog().setTitle("Share by");

        Button btnFacebook = (Button) view.findViewById(R.id.btnFacebook);
        Button btnOther = (Button) view.findViewById(R.id.btnOther);
        btnOther.setTypeface(new FontsHelper(getActivity()).getLight());

        btnFacebook.setOnClickListener(this);
        btnOther.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        ShareOnClickListener listener;

        try{
            // The activity is tried first; on ClassCastException the target fragment is cast
            // instead.
            listener = (ShareOnClickListener) getActivity();

        }catch (ClassCastException ex){
            Fragment fragment =  getTargetFragment();
            listener = (ShareOnClickListener) fragment;
        }

        // Clicks from any other view id are ignored.
        switch (v.getId()){
            case R.id.btnOther:
                listener.shareOther();
                break;
            case R.id.btnFacebook:
                listener.shareFacebook();
                break;
        }
    }
}
