/*
 * Lets the user compose a secret message, either typed or as a picked image, and hands it to
 * MainActivity. Text sent by the keyboard's send action or by the send button follows the same
 * path: non-empty text closes the popup, is reported to analytics and is passed to
 * sendSecretMessage. Picking an image closes the popup and starts a chooser whose result goes to
 * the activity. Every exit goes through dismissDialog, which hides the keyboard before removing
 * the fragment.
 */
package chat.blackout.app.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import chat.blackout.app.Analytics;
import chat.blackout.app.R;
import chat.blackout.app.activities.MainActivity;

public final class OutgoingSecretMessageFragment extends DialogFragment 
{

    public AlertDialog.Builder builder;
    public LayoutInflater inflater;
    /**
     * The fragment is removed before the chooser starts, and the activity starts it with request
     * code 2, so the result is delivered to MainActivity and not to this fragment.
     */
    public View.OnClickListener selectImageListener = new View.OnClickListener() 
    {
		@Override
		public final void onClick(View v) 
		{
			dismissDialog();
			MainActivity activity = (MainActivity) getActivity();
			
			Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
			getIntent.setType("image/*");
			
			// Start a chooser to allow the user to select the desired image from the source of choice
			Intent pickIntent = new Intent(Intent.ACTION_PICK,
	                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	        pickIntent.setType("image/*");
	        
	        Intent chooserIntent = Intent.createChooser(getIntent, activity.getString(R.string.select_image));
	        // The chooser offers content providers alongside the gallery pick, all limited to
	        // images.
	        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});

	        activity.startActivityForResult(chooserIntent, 2);
		}
    };

    public OutgoingSecretMessageFragment() 
    {
        // Required empty public constructor
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the fragment, and its listeners, across configuration
        // changes.
        setRetainInstance(true);
    }

    public static OutgoingSecretMessageFragment newInstance() {
        OutgoingSecretMessageFragment fragment = new OutgoingSecretMessageFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        builder = new AlertDialog.Builder(getActivity(), R.style.theme_popupdialog_style);

        inflater = getActivity().getLayoutInflater();

        @SuppressLint("InflateParams") View rootView = inflater.inflate(R.layout.fragment_outcoming_secret_message, null);

        final EditText messageInput = rootView.findViewById(R.id.messageInput);

        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() 
        {
            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
                // For the send action, true is returned even when the text is empty, so the
                // keyboard action is consumed and the popup stays open. Other actions return false
                // and get default handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    String message = messageInput.getText().toString();
                    if (!TextUtils.isEmpty(message)) {
                        dismissDialog();
                        Analytics.reportEvent("secretSend");
                        ((MainActivity) getActivity()).sendSecretMessage(message);
                    }

                    handled = true;
                }

                return handled;
            }
        });
        
        rootView.findViewById(R.id.selectImage).setOnClickListener(selectImageListener);

        builder.setView(rootView)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        dismissDialog();
                    }
                })
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() 
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) 
                    {
                        String message = messageInput.getText().toString();
                        // Empty text sends nothing and reports nothing.
                        if (!TextUtils.isEmpty(message)) {
                            dismissDialog();
                            Analytics.reportEvent("secretSend");
                            ((MainActivity) getActivity()).sendSecretMessage(message);
                        }
                    }
                });

        return builder.create();
    }

    /**
     * Finds the input through getDialog(), so this can only run while the dialog exists. The
     * keyboard is hidden with that input's window token before the fragment is removed.
     */
    private void dismissDialog() {
        EditText editText = getDialog().findViewById(R.id.messageInput);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        getActivity().getSupportFragmentManager().beginTransaction().remove(OutgoingSecretMessageFragment.this).commit();
    }
}
