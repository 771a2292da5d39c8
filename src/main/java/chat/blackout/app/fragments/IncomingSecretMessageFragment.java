/*
 * Shows a received secret message in a popup, either as text or as an image fetched once from
 * Firebase Storage. newInstance stores the type and payload in the arguments, and onCreateDialog
 * reads them back to build the view. The close and reply buttons both remove the fragment, and
 * reply then opens OutgoingSecretMessageFragment. The instance is retained across configuration
 * changes, so storageRef survives and lets onSaveInstanceState pause, and onStart resume, the
 * first active download.
 */
package chat.blackout.app.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import chat.blackout.app.R;
import chat.blackout.app.activities.MainActivity;

import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class IncomingSecretMessageFragment extends DialogFragment 
{

    public AlertDialog.Builder builder;
    public LayoutInflater inflater;
    private StorageReference storageRef;

    public IncomingSecretMessageFragment() 
    {
        // Required empty public constructor
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps storageRef and the running download across rotation instead
        // of creating a new fragment.
        setRetainInstance(true);
    }

    /**
     * message holds the text for type "secret" and a file name under secret_images/ for type
     * "secret_image".
     */
    public static IncomingSecretMessageFragment newInstance(String type, String message) {
        IncomingSecretMessageFragment fragment = new IncomingSecretMessageFragment();

        Bundle args = new Bundle();
        args.putString("MESSAGE", message);
        args.putString("MESSAGE_TYPE", type);

        fragment.setArguments(args);

        return fragment;
    }

	@Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        builder = new AlertDialog.Builder(getActivity(), R.style.theme_popupdialog_style);

        inflater = getActivity().getLayoutInflater();

        @SuppressLint("InflateParams") View rootView = inflater.inflate(R.layout.fragment_incoming_secret_message, null);

        // read the message from the fragment arguments
        String message = getArguments().getString("MESSAGE", "");
        // Missing arguments fall back to an empty text message of type "secret". Any other type
        // leaves both views as the layout defines them.
        String type = getArguments().getString("MESSAGE_TYPE", "secret");

        final TextView messageView = rootView.findViewById(R.id.messageText);
        final ImageView imageView = rootView.findViewById(R.id.imageView);

        if (type.equals("secret")) {
            imageView.setVisibility(View.GONE);
            messageView.setText(message);
        } else if (type.equals("secret_image")) {
            messageView.setVisibility(View.GONE);

            // Create a storage reference from our app
            storageRef = FirebaseStorage.getInstance().getReference();
            // For example, a message of "abc.jpg" resolves to secret_images/abc.jpg.
            final StorageReference imageRef = storageRef.child("secret_images/" + message);

            try {
                // The download writes to a new temp file, which decodeFile then reads from disk.
                final File tempFile = File.createTempFile("images", "tmp");

                imageRef.getFile(tempFile)
                        .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener() {
                            @Override
                            public final void onSuccess(Object taskSnapshot) {
                                // After the image is shown, both the local temp file and the
                                // stored object are deleted, so the same image cannot be
                                // downloaded again.
                                if (tempFile.exists()) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                                    imageView.setImageBitmap(bitmap);
                                }
                                tempFile.delete();

                                imageRef.delete();
                            }
                        });
            } catch (IOException e) {
                // If the temp file cannot be created, no download starts and the image view stays
                // empty.
                e.printStackTrace();
            }
        }

        builder.setView(rootView)
                .setTitle(R.string.secret_message)
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(IncomingSecretMessageFragment.this).commit();
                    }
                })
                .setPositiveButton(R.string.replay, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        // The host must be MainActivity; the reply dialog is shown with the tag
                        // "secret_message".
                        getActivity().getSupportFragmentManager().beginTransaction().remove(IncomingSecretMessageFragment.this).commit();

                        MainActivity activity = (MainActivity) getActivity();
                        OutgoingSecretMessageFragment outgoingMessageDialog = OutgoingSecretMessageFragment.newInstance();
                        outgoingMessageDialog.show(activity.getSupportFragmentManager(), "secret_message");
                    }
                });

        return builder.create();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the first active download is paused. storageRef is null for text messages, so
        // nothing happens for them.
        if (storageRef != null) {
            List<FileDownloadTask> activeDownloads = storageRef.getActiveDownloadTasks();
            if (activeDownloads.size() > 0) {
                FileDownloadTask downloadTask = activeDownloads.get(0);
                downloadTask.pause();
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Resumes the download paused in onSaveInstanceState once the fragment starts again.
        if (storageRef != null) {
            List<FileDownloadTask> activeDownloads = storageRef.getActiveDownloadTasks();
            if (activeDownloads.size() > 0) {
                activeDownloads.get(0).resume();
            }
        }
    }
}
