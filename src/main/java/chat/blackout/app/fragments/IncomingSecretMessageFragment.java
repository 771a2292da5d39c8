package chat.blackout.app.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.g;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import chat.blackout.app.R;
import chat.blackout.app.activities.MainActivity;

import com.google.android.gms.tasks.j;
import com.google.firebase.storage.ad;
import com.google.firebase.storage.ae;
import com.google.firebase.storage.d;
import com.google.firebase.storage.f;
import com.google.firebase.storage.q;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class IncomingSecretMessageFragment extends g 
{

    public AlertDialog.Builder builder;
    public LayoutInflater inflater;
    private f storageRef;

    public IncomingSecretMessageFragment() 
    {
        // Required empty public constructor
    }

    @Override
    public final void a(Bundle savedInstanceState) 
    {
        super.a(savedInstanceState);

        b();
    }

    public static IncomingSecretMessageFragment newInstance(String type, String message) {
        IncomingSecretMessageFragment fragment = new IncomingSecretMessageFragment();

        Bundle args = new Bundle();
        args.putString("MESSAGE", message);
        args.putString("MESSAGE_TYPE", type);

        fragment.f(args);

        return fragment;
    }

	@Override
    public final Dialog c(Bundle savedInstanceState) {
        builder = new AlertDialog.Builder(i(), R.style.theme_popupdialog_style);

        inflater = i().getLayoutInflater();

        @SuppressLint("InflateParams") View rootView = inflater.inflate(R.layout.fragment_incoming_secret_message, null);

        // read the message from the fragment arguments
        String message = q.getString("MESSAGE", "");
        String type = q.getString("MESSAGE_TYPE", "secret");

        final TextView messageView = rootView.findViewById(R.id.messageText);
        final ImageView imageView = rootView.findViewById(R.id.imageView);

        if (type.equals("secret")) {
            imageView.setVisibility(View.GONE);
            messageView.setText(message);
        } else if (type.equals("secret_image")) {
            messageView.setVisibility(View.GONE);

            // Create a storage reference from our app
            storageRef = d.a().b();
            final f imageRef = storageRef.a("secret_images/" + message);

            try {
                final File tempFile = File.createTempFile("images", "tmp");

                imageRef.a(tempFile)
                        .b(new com.google.android.gms.tasks.g() {
                            @Override
                            public final void onSuccess(Object taskSnapshot) {
                                if (tempFile.exists()) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                                    imageView.setImageBitmap(bitmap);
                                }

                                j<Void> tcs = new j<>();
                                ae.a(new q(imageRef, tcs));
                            }
                        });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        builder.setView(rootView)
                .setTitle(R.string.secret_message)
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        i().d().a().a(IncomingSecretMessageFragment.this).b();
                    }
                })
                .setPositiveButton(R.string.replay, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        i().d().a().a(IncomingSecretMessageFragment.this).b();

                        MainActivity activity = (MainActivity) i();
                        OutgoingSecretMessageFragment outgoingMessageDialog = OutgoingSecretMessageFragment.newInstance();
                        outgoingMessageDialog.a(activity.d(), "secret_message");
                    }
                });

        return builder.create();
    }

    @Override
    public final void e(Bundle outState) {
        super.e(outState);

        if (storageRef != null) {
            f ref = storageRef;

            List<com.google.firebase.storage.c> activeDownloads = ad.a().b(ref);
            if (activeDownloads.size() > 0) {
                com.google.firebase.storage.c downloadTask = activeDownloads.get(0);
                downloadTask.a(new int[]{256, 32}, true);
            }
        }
    }
}
