/*
 * Builds the help popup: it inflates the help layout into a themed AlertDialog, fills in the
 * version label and closes by removing the fragment. Each time the dialog is built, a "helpShown"
 * event is reported to three analytics loggers held by MyApplication and to one called statically.
 */
package chat.blackout.app.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import chat.blackout.app.R;
import chat.blackout.app.service.MyApplication;

import com.yandex.metrica.YandexMetrica;

public final class HelpDialogFragment extends DialogFragment 
{

    public AlertDialog.Builder builder;
    public LayoutInflater inflater;

    public HelpDialogFragment() 
    {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetTextI18n")
	@Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
    	
        builder = new AlertDialog.Builder(getActivity(), R.style.theme_popupdialog_style);

        inflater = getActivity().getLayoutInflater();

        // A null root is passed because the view's parent is the dialog, which is created later;
        // the lint warning for this is suppressed.
        @SuppressLint("InflateParams") View rootView = inflater.inflate(R.layout.fragment_help, null);
        TextView version = rootView.findViewById(R.id.app_version);
        version.setText("v 1.0.7");

        builder.setView(rootView)
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                    	// Removing the fragment through a transaction discards the fragment
                    	// itself, not only the dialog window.
                    	getActivity().getSupportFragmentManager().beginTransaction().remove(HelpDialogFragment.this).commit();
                    	
                    }
                    
                });
        
        final Bundle data = new Bundle();
        
        // These calls run on every onCreateDialog, so a dialog that is built again reports the
        // event again.
        MyApplication.facebookLogger.logEvent("helpShown", null);
    	YandexMetrica.reportEvent("helpShown");
    	MyApplication.mixpanelApi.track("helpShown");
    	MyApplication.firebaseAnalytics.logEvent("helpShown", data);

        return builder.create();
    }
}
