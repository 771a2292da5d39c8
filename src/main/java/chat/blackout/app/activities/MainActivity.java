/*
 * Hosts the main screen: it settles a planned balance top-up, makes sure a local user identity
 * exists, and turns incoming links and bottom-navigation taps into calls, secret messages and
 * secret images. A call starts by generating an eight-digit caller id, opening TalkActivity as
 * caller and sharing an encrypted userIdentifier,callerId link. When such a link arrives,
 * onNewIntent asks for audio permissions and opens TalkActivity as caller or receiver. A returned
 * image (request 2) is copied to a temp file, compressed, uploaded to Storage and shared as a
 * link, while handleDeepLink decodes received secret links and reads a secret room from the
 * Realtime Database once. Static fields such as userIdentifier, visible and pendingRecallDialog
 * outlive the instance, and EventBus balance events refresh the title only between onStart and
 * onStop.
 */
package chat.blackout.app.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import chat.blackout.app.Analytics;
import chat.blackout.app.R;
import chat.blackout.app.events.BalanceUpdateEvent;
import chat.blackout.app.fragments.HelpDialogFragment;
import chat.blackout.app.fragments.IncomingSecretMessageFragment;
import chat.blackout.app.model.Message;
import chat.blackout.app.model.User;
import chat.blackout.app.service.MyApplication;
import chat.blackout.app.utils.NetworkUtils;
import chat.blackout.app.utils.PinUtils;
import chat.blackout.app.utils.RandomStringGenerator;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.kobakei.ratethisapp.RateThisApp;
import com.mikepenz.iconics.context.IconicsContextWrapper;
import com.yandex.metrica.YandexMetrica;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.security.SecureRandom;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import lib.image.compressor.ImageCompressor;

/**
 * Extends InviteActivity, whose openInvitation, shareRoom and sendChatInvitation are called here;
 * the view field below is filled by ButterKnife in onCreate.
 */
public class MainActivity extends InviteActivity {
    /**
     * True only between onStart and onStop; it is static, so it can be read without a reference to
     * the instance.
     */
    static boolean visible;
    /**
     * Holds the most recently shown help dialog; it is replaced each time the help tab is tapped.
     */
    static HelpDialogFragment helpFragment;
    /**
     * Bound by ButterKnife.bind in onCreate; null before that call and after the binding is
     * unbound.
     */
    @BindView(R.id.bottom_navigation)
    BottomNavigationView bottomNavigationView;
    /**
     * Returned by ButterKnife.bind; its unbind clears bottomNavigationView.
     */
    Unbinder unbinder;
    /**
     * String form of the stored user's numeric identifier, set in onCreate and used as the first
     * field of every call link shared from here.
     */
    public static String userIdentifier;
    /**
     * When set, the next onResume clears it and shows the recall dialog (id 2) once.
     */
    public static boolean pendingRecallDialog;
    /**
     * Eight-digit id of the call this device most recently started; onNewIntent compares it with
     * an incoming link to decide whether the link refers to this device's own call.
     */
    String callerId;
    /**
     * Storage reference used for the secret image upload; its string form is saved across
     * recreation so active uploads can be found again.
     */
    private StorageReference storageReference;
    /**
     * Replaced on every showProgress call, so hideProgress only dismisses the latest dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Gates request code 1 in onActivityResult; it is static, so the flag survives recreation of
     * the activity.
     */
    private static boolean resultPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        unbinder = ButterKnife.bind(this);
        // Settles a pending top-up: a positive planed_payment is added to the balance and then
        // zeroed, so it is applied only once. Example: balance unset (-1), default_balance 100 and
        // planed_payment 50 store balance 150 and planed_payment 0.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        long paymentVal = prefs.getLong("planed_payment", 0);
        if (paymentVal > 0) {
            long balance = prefs.getLong("balance", -1);
            if (balance < 0) {
                balance = prefs.getLong("default_balance", 0);
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("balance", balance + paymentVal);
            editor.putLong("planed_payment", 0);
            // commit writes synchronously, so updateBalanceLabel in onStart reads the settled
            // value.
            editor.commit();
        }

        // Creates a user on first launch with the current time in milliseconds as its identifier,
        // so userIdentifier is never null after this block.
        if (User.getUser() != null) {
            userIdentifier = String.valueOf(User.getUser().getIdentifier());
        } else {
            User user = new User();
            user.setIdentifier(System.currentTimeMillis());
            User.saveUser(user);
            userIdentifier = String.valueOf(user.getIdentifier());
        }

        // Keeps the stored last-message value at 28, saving only when it differs, so there is no
        // write on every launch.
        User u = User.getUser();
        if (u.getLastMessage() != 28) {
            u.setLastMessage(28);
            User.saveUser(u);
        }

        // onCreate records this launch before showRateDialogIfNeeded checks it against the
        // thresholds given to the Config (5 and 7).
        RateThisApp.onCreate(this);

        RateThisApp.Config config = new RateThisApp.Config(5, 7);

        RateThisApp.init(config);
        RateThisApp.showRateDialogIfNeeded(this);

        // A link carrying a single-field secret id opens the invitation. Every other intent,
        // including one without data, goes through handleDeepLink, which catches the resulting
        // failures.
        String secretId = parseSecretId(getIntent());
        if (!TextUtils.isEmpty(secretId)) {
            Analytics.reportInvitationReceived();
            openInvitation(secretId);
        } else {
            handleDeepLink(getIntent());
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FloatingActionButton shareFab = findViewById(R.id.fab);
        // Sharing the room leaves the app, so the PIN lock is disabled and pinLockDelay is set to
        // 15000 before shareRoom is called with null.
        shareFab.setOnClickListener(view -> {
            PinUtils.disablePinCode(MainActivity.this);
            MyApplication.pinLockDelay = 15000;
            shareRoom(null);
        });

        // Overrides the earlier true, so the toolbar shows no up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.chats_button:
                                return true;
                            case R.id.button_call:
                                PinUtils.disablePinCode(MainActivity.this);

                                // Without a network the call is abandoned with a snackbar and the
                                // tab selection is refused.
                                boolean connected = NetworkUtils.isNetworkAvailable(MainActivity.this);
                                if (!connected) {
                                    Snackbar.make(findViewById(R.id.main_fragment), R.string.str_no_internet, Snackbar.LENGTH_SHORT).show();
                                    break;
                                }

                                MyApplication.pinLockDelay = 15000;
                                // nextInt(90000000) gives 0..89999999, so adding 10000000 always
                                // yields an eight-digit id from 10000000 to 99999999.
                                callerId = String.valueOf(
                                        new SecureRandom().nextInt(90000000) + 10000000);

                                // TalkActivity opens first as the caller waiting on callerId; the
                                // chooser below then sends the peer a link to join that call.
                                Intent intent = new Intent(getApplicationContext(), TalkActivity.class);
                                intent.putExtra("type", "caller");
                                intent.putExtra("userId", callerId);
                                startActivity(intent);

                                // The link payload is the comma-joined pair
                                // userIdentifier,callerId, encrypted; parseInvitationPeer on the
                                // receiving side splits it back into these two fields.
                                String shareBody = getApplicationContext().getString(
                                        R.string.text_with_message)
                                        + " http://app.example/s.html?l="
                                        + NetworkUtils.encrypt(
                                        userIdentifier + "," + callerId);

                                Intent sendIntent = new Intent().setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                // sms_body carries the same text for messaging apps that read that
                                // extra instead of EXTRA_TEXT.
                                sendIntent.putExtra("sms_body", shareBody);
                                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                sendIntent.setType("text/plain");
                                // Request code 101 makes onActivityResult log invitationSent when
                                // the chooser returns, whatever the result code.
                                startActivityForResult(
                                        Intent.createChooser(
                                                sendIntent,
                                                getString(R.string.str_choose_app_for_send)),
                                        101);

                                // Cleared for the outgoing call; onNewIntent sets it to true when
                                // a call link is accepted.
                                TalkActivity.outgoingCallPending = false;
                                break;
                            case R.id.button_help:
                                // A new fragment is created on each tap; the static field keeps
                                // only the latest one.
                                helpFragment = new HelpDialogFragment();
                                helpFragment.show(getSupportFragmentManager(), "help");
                                break;
                        }
                        return false;
                    }
                });

        // The programmatic click selects the chats tab at start-up through the listener above.
        bottomNavigationView.findViewById(R.id.chats_button).performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Register and unregister are paired with onStart and onStop, so balance events only
        // update a started screen; the label is refreshed on start to catch changes missed while
        // stopped.
        EventBus.getDefault().register(this);
        updateBalanceLabel();
        visible = true;
    }

    @Override
    protected void onStop() {
        visible = false;
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Shows the stored balance in the title, falling back to default_balance when none was saved;
     * for example 150 becomes "150 gas", formatted with the default locale.
     */
    private void updateBalanceLabel() {
        // Returns early when no action bar has been set yet.
        if (getSupportActionBar() == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long value = prefs.getLong("balance", -1);
        if (value < 0) {
            value = prefs.getLong("default_balance", 0);
            // The fallback is flagged in the log; the shown value is not affected.
            Log.wtf("FIREBASE_DEFAULT_BALANCE", String.valueOf(value));
        }
        String balance = String.format(Locale.getDefault(), "%d gas", value);
        getSupportActionBar().setTitle(balance);
    }

    /**
     * Only id 2, the recall prompt, is built here; any other id yields no dialog.
     */
    protected Dialog onCreateDialog(int id) {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                this, R.style.theme_popupdialog_style);

        switch (id) {
            // Показ сообщения от вызывающей стороны
            case 2:

                // All four analytics services get the callbackSuggestion event when the prompt is
                // built; the Bundle sent to Firebase is empty.
                Bundle bundle = new Bundle();
                YandexMetrica.reportEvent("callbackSuggestion");
                MyApplication.facebookLogger.logEvent("callbackSuggestion", null);
                MyApplication.mixpanelApi.track("callbackSuggestion");
                MyApplication.firebaseAnalytics.logEvent("callbackSuggestion", bundle);

                // Not cancelable, so the user must either call back or press cancel.
                builder.setMessage(R.string.str_dialog_recall_need)
                        .setCancelable(false)
                        .setPositiveButton(
                                R.string.str_dialog_recall,
                                (dialog, which) -> {

                                    // Repeats the call-tab flow: a new eight-digit callerId,
                                    // TalkActivity as caller, and an encrypted
                                    // userIdentifier,callerId link shared under request 101.
                                    boolean connected = NetworkUtils.isNetworkAvailable(MainActivity.this);
                                    if (!connected) {
                                        Snackbar.make(findViewById(R.id.main_fragment), R.string.str_no_internet, Snackbar.LENGTH_SHORT).show();
                                        return;
                                    }

                                    MyApplication.pinLockDelay = 15000;
                                    callerId = String.valueOf(
                                            new SecureRandom().nextInt(90000000) + 10000000);

                                    Intent intent = new Intent(getApplicationContext(), TalkActivity.class);
                                    intent.putExtra("type", "caller");
                                    intent.putExtra("userId", callerId);
                                    startActivity(intent);

                                    String shareBody = getApplicationContext().getString(
                                            R.string.text_with_message)
                                            + " http://app.example/s.html?l="
                                            + NetworkUtils.encrypt(
                                            userIdentifier + "," + callerId);

                                    Intent sendIntent = new Intent().setAction(Intent.ACTION_SEND);
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                    sendIntent.putExtra("sms_body", shareBody);
                                    sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    sendIntent.setType("text/plain");
                                    startActivityForResult(
                                            Intent.createChooser(
                                                    sendIntent,
                                                    getString(R.string.str_choose_app_for_send)),
                                            101);

                                    TalkActivity.outgoingCallPending = false;
                                })
                        .setNegativeButton(
                                R.string.str_dialog_cancel,
                                (dialog, which) -> dialog.cancel());

                return builder.create();
        }

        return null;
    }

    /**
     * Returns the decrypted payload of a blackout-scheme link only when it is a single field; call
     * links and secret links, which carry a comma after the first character, give null. Any
     * failure, such as an intent without data, a missing scheme or a decrypt error, also gives
     * null.
     */
    private String parseSecretId(Intent intent) {
        try {
            // Runs for every intent passed in, even ones that turn out not to be links.
            PinUtils.disablePinCode(this);

            Uri uri = intent.getData();

            if (!uri.getScheme().contains("blackout")) {
                return null;
            }

            String code = uri.toString().substring(uri.toString().indexOf("blackout://") + 11);
            String secretId = NetworkUtils.decrypt(code);
            if (secretId.indexOf(",") > 0) {
                return null;
            }

            return secretId;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Extracts the call id from a fromId,callId payload. It returns callId only when fromId
     * differs from this user's identifier and callId is not "0", so secret image links, which
     * start with 0,0, give null, as does any parse failure.
     */
    static String parseInvitationPeer(Intent intent) {
        try {
            Uri uri = intent.getData();

            String link = uri.toString();
            if (!link.contains("blackout://")) {
                return null;
            }

            String code = link.substring(link.indexOf("blackout://") + 11);
            String payload = NetworkUtils.decrypt(code);
            // A payload without a comma throws on index 1, and the catch turns that into null.
            String fromId = payload.split(",")[0];
            String callId = payload.split(",")[1];

            Log.d("Отладка.Получен номер", callId);

            if (!fromId.equals(String.valueOf(User.getUser().getIdentifier())) && !callId.equals("0")) {
                return callId;
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public void onResume() {
        super.onResume();

        // The wake lock is released each time the screen returns to the foreground.
        NetworkUtils.releaseWakeLock();

        // The flag is cleared before the dialog is shown, so the recall dialog appears only once
        // per request.
        if (pendingRecallDialog) {
            pendingRecallDialog = false;
            showDialog(2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        if (requestCode == 1 && resultPending) {
            setResult(responseCode);
            resultPending = false;
            finish();
        } else if (requestCode == 101) {

            // The same network, mcc and mnc values are packed three ways because each analytics
            // service takes a different type: Bundle, Map and JSONObject.
            Bundle bundle = new Bundle();
            bundle.putString("network", Analytics.getConnectionType());
            bundle.putString("mcc", Analytics.getMobileCountryCode());
            bundle.putString("mnc", Analytics.getMobileNetworkCode());

            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put("network", Analytics.getConnectionType());
            eventValue.put("mcc", Analytics.getMobileCountryCode());
            eventValue.put("mnc", Analytics.getMobileNetworkCode());

            JSONObject mixpanelEvent = new JSONObject();
            try {
                mixpanelEvent.put("network", Analytics.getConnectionType());
                mixpanelEvent.put("mcc", Analytics.getMobileCountryCode());
                mixpanelEvent.put("mnc", Analytics.getMobileNetworkCode());
            } catch (JSONException e) {
                // ignore
            }

            MyApplication.facebookLogger.logEvent("invitationSent", bundle);
            MyApplication.mixpanelApi.track("invitationSent", mixpanelEvent);

            MyApplication.firebaseAnalytics.logEvent("invitationSent", bundle);

            YandexMetrica.reportEvent("invitationSent", eventValue);

        } else if (requestCode == 102) {

            sendChatInvitation();

        } else if (requestCode == 2
                && responseCode == RESULT_OK) {

            // No returned intent means nothing was picked.
            if (intent == null) {
                return;
            }

            try {
                InputStream inputStream = getContentResolver().openInputStream(intent.getData());
                // available() is only an estimate and may be 0; readFully grows the buffer, so the
                // whole stream is read either way.
                int inputStreamSize = inputStream.available();
                byte[] data = new byte[inputStreamSize];
                data = readFully(inputStream, data);
                // The picked content is copied to a temp file because the compressor takes a File
                // and the upload takes a file Uri.
                File file = File.createTempFile("init", "tmp");
                FileOutputStream os = new FileOutputStream(file);
                os.write(data);
                os.close();
                inputStream.close();


                File compressedImage = new ImageCompressor(this).compress(file);
                storageReference = FirebaseStorage.getInstance().getReference();
                // A random 28-character name under secret_images gives each upload its own object;
                // the link later carries only the last path segment.
                String randomFilename = new RandomStringGenerator(28).generate();

                final UploadTask uploadTask =
                        storageReference.child("secret_images/" + randomFilename).putFile(Uri.fromFile(compressedImage));

                // The spinner stays until the success or failure listener hides it; the success
                // listener is tied to this activity, so it is dropped when the activity stops.
                showProgress();

                uploadTask.addOnSuccessListener(this, new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object result) {
                        UploadTask.TaskSnapshot taskSnapshot = (UploadTask.TaskSnapshot) result;
                        hideProgress();

                        try {
                            // The file name is the last segment of the stored path, so
                            // secret_images/abc gives abc; an empty or missing path sets it to
                            // null.
                            StorageMetadata metadata = taskSnapshot.getMetadata();
                            String fileName;
                            if (metadata.getPath() != null) {
                                fileName = metadata.getPath();
                            } else {
                                fileName = "";
                            }
                            if (TextUtils.isEmpty(fileName)) {
                                fileName = null;
                            } else {
                                int index = fileName.lastIndexOf('/');
                                if (index != -1) {
                                    fileName = fileName.substring(index + 1);
                                }
                            }

                            // The payload is 0,0,secret_image,fileName: the zero sender and call
                            // ids make parseInvitationPeer ignore it, and the four fields let
                            // handleDeepLink recognise it as a secret image.
                            String shareBody = getApplicationContext().getString(
                                    R.string.text_with_message_secret)
                                    + " http://app.example/s.html?l="
                                    + NetworkUtils.encrypt(
                                    "0" + "," + "0" + "," + "secret_image" + "," + fileName);

                            Intent sendIntent = new Intent().setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                            sendIntent.putExtra("sms_body", shareBody);
                            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            sendIntent.setType("text/plain");
                            // Request 102 runs sendChatInvitation once the chooser returns.
                            startActivityForResult(
                                    Intent.createChooser(
                                            sendIntent,
                                            getString(R.string.str_choose_app_for_send)),
                                    102);

                            Analytics.reportEvent("secretPhotoSend");
                        } catch (Exception e1) {
                            Toast.makeText(MainActivity.this, R.string.error, Toast.LENGTH_SHORT).show();

                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        // Failure only hides the spinner; no message is shown.
                        hideProgress();
                    }
                });
            } catch (Exception e) {
                // Any failure in reading, copying, compressing or starting the upload ends with a
                // generic error toast.
                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Reads the stream to its end into buffer, growing it as needed; returns the bytes read. */
    private static byte[] readFully(InputStream inputStream, byte[] buffer) throws IOException {
        // Example: with a 100-byte buffer and a 300-byte stream, the first read fills 100, the
        // buffer grows to max(200, 8192) = 8192, later reads return 200 and then -1, and a
        // 300-byte copy is returned.
        int count = 0;
        while (true) {
            if (count == buffer.length) {
                // Growth doubles the size but never goes below 8192, so an empty starting buffer
                // becomes 8192 bytes.
                buffer = Arrays.copyOf(buffer, Math.max(2 * count, 8192));
            }
            // read may return fewer bytes than asked for, so the loop keeps going until it returns
            // -1.
            int read = inputStream.read(buffer, count, buffer.length - count);
            if (read == -1) {
                return Arrays.copyOf(buffer, count);
            }
            count += read;
        }
    }

    /**
     * Each call creates a new dialog and overwrites the field; it is indeterminate and cannot be
     * dismissed by an outside touch.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog has been shown yet.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Runs only after both audio permissions are granted; when offline it shows a snackbar and
        // stops.
        PermissionGrantedListener permissionGrantedListener = new PermissionGrantedListener() {
            public void onAllowed() {

                boolean connected = NetworkUtils.isNetworkAvailable(MainActivity.this);
                if (!connected) {
                    Snackbar.make(findViewById(R.id.main_fragment), R.string.str_no_internet, Snackbar.LENGTH_SHORT).show();
                    return;
                }

                try {
                    String needToCallId = parseInvitationPeer(intent);

                    if (needToCallId != null) {

                        // Set whenever a call link is accepted; the call tab and the recall dialog
                        // clear it.
                        TalkActivity.outgoingCallPending = true;

                        Bundle bundle = new Bundle();
                        bundle.putString("network", Analytics.getConnectionType());
                        bundle.putString("mcc", Analytics.getMobileCountryCode());
                        bundle.putString("mnc", Analytics.getMobileNetworkCode());

                        MyApplication.facebookLogger.logEvent("invitationReceived", bundle);

                        JSONObject event = new JSONObject();
                        try {
                            event.put("network", Analytics.getConnectionType());
                            event.put("mcc", Analytics.getMobileCountryCode());
                            event.put("mnc", Analytics.getMobileNetworkCode());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        MyApplication.mixpanelApi.track("invitationReceived", event);

                        Map<String, Object> eventValue = new HashMap<>();
                        eventValue.put("network", Analytics.getConnectionType());
                        eventValue.put("mcc", Analytics.getMobileCountryCode());
                        eventValue.put("mnc", Analytics.getMobileNetworkCode());

                        YandexMetrica.reportEvent("invitationReceived", eventValue);

                        MyApplication.firebaseAnalytics.logEvent("invitationReceived", bundle);

                        Intent talkIntent = new Intent(getApplicationContext(), TalkActivity.class);
                        // A link carrying this device's current callerId rejoins that call as
                        // caller; any other id joins as receiver of needToCallId.
                        if (needToCallId.equals(callerId)) {
                            talkIntent.putExtra("type", "caller");
                            talkIntent.putExtra("userId", callerId);
                        } else {
                            talkIntent.putExtra("type", "receiver");
                            talkIntent.putExtra("needToCallId", needToCallId);
                        }

                        startActivity(talkIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Dexter asks for both audio permissions; the listener runs the call path only when all
        // are granted and otherwise shows a no_permission toast.
        Dexter.withActivity(this)
                .withPermissions(
                        android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
                        android.Manifest.permission.RECORD_AUDIO)
                .withListener(
                        new MultiplePermissionsListener() {
                            public void onPermissionsChecked(MultiplePermissionsReport report) {

                                if (report.areAllPermissionsGranted()) {

                                    if (permissionGrantedListener != null) {
                                        permissionGrantedListener.onAllowed();
                                    }

                                } else {
                                    Toast.makeText(
                                            MainActivity.this,
                                            R.string.no_permission,
                                            Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(
                                    List<PermissionRequest> permissionRequests,
                                    PermissionToken permissionToken) {
                                // The request continues straight away without showing any
                                // rationale.
                                permissionToken.continuePermissionRequest();
                            }
                        })
                .check();

        // Runs without waiting for the permission result.
        handleDeepLink(intent);
    }

    /**
     * Decodes a blackout-scheme link. A single-field secret id opens the invitation. Otherwise the
     * payload splits on commas: with at least three fields, field 0 is the room id and field 2 the
     * type; secret_image with exactly four fields shows the image named in field 3, and secret
     * reads the room's first message once. Any exception, such as an intent without data, is
     * caught and only hides the spinner.
     */
    private void handleDeepLink(Intent intent) {
        try {
            final String secretId = parseSecretId(intent);
            String type = null;

            if (!TextUtils.isEmpty(secretId)) {
                Analytics.reportInvitationReceived();
                openInvitation(secretId);
                return;
            } else {
                Uri data = intent.getData();

                if (data.getScheme().contains("blackout")) {
                    String decoded = NetworkUtils.decrypt(data.toString().substring(data.toString().indexOf("blackout://") + 11));
                    String[] paramsArray = decoded.split(",");

                    String roomId = null;
                    if (paramsArray.length >= 3) {
                        roomId = paramsArray[0];
                        type = paramsArray[2];
                    }

                    // Example: 0,0,secret_image,abc has four fields and type secret_image, so abc
                    // is passed to the incoming dialog.
                    if (type != null && paramsArray.length == 4 && type.equals("secret_image")) {

                        String filename = paramsArray[3];
                        Analytics.reportEvent("secretPhotoReceived");
                        IncomingSecretMessageFragment.newInstance(type, filename).show(getSupportFragmentManager(), "incoming_dialog");

                    } else if (!TextUtils.isEmpty(roomId) && type != null && type.equals("secret")) {

                        final String capturedId = roomId;
                        final String capturedType = type;

                        final FirebaseDatabase database = FirebaseDatabase.getInstance();
                        // mainRef is the whole room node; it is watched for existence and deleted
                        // after the first message is shown.
                        final DatabaseReference mainRef = database.getReference().child("secrets").child(roomId);

                        showProgress();

                        ValueEventListener secretListener = new ValueEventListener() {
                            public void onDataChange(DataSnapshot snapshot) {
                                // A missing room means the secret was already read and removed or
                                // never existed; the listener detaches and a toast reports it.
                                if (!snapshot.exists()) {
                                    hideProgress();
                                    mainRef.removeEventListener(this);
                                    Toast.makeText(MainActivity.this, R.string.secret_deleted, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Создаем ссылку на секреты
                                DatabaseReference currentRef = database.getReference().child("secrets").child(capturedId).child("messages");
                                // Captured so the inner child listener can detach this value
                                // listener.
                                ValueEventListener listener = this;
                                ChildEventListener messagesListener = new ChildEventListener() {
                                    @Override
                                    public void onChildAdded(DataSnapshot snapshot) {

                                        // Shows the first message added under messages, then
                                        // detaches both listeners and deletes the room, so the
                                        // secret is displayed only once.
                                        Message message = snapshot.getValue(Message.class);

                                        Analytics.reportEvent("secretReceived");

                                        hideProgress();

                                        IncomingSecretMessageFragment.newInstance(capturedType, message.getText()).show(MainActivity.this.getSupportFragmentManager(), "incoming_dialog");

                                        // Listeners are removed before removeValue, so the
                                        // deletion does not reach the value listener and raise the
                                        // secret_deleted toast.
                                        currentRef.removeEventListener(this);
                                        mainRef.removeEventListener(listener);
                                        mainRef.removeValue();
                                    }

                                    @Override
                                    public void onChildChanged(DataSnapshot snapshot) {
                                    }

                                    @Override
                                    public void onChildRemoved(DataSnapshot snapshot) {
                                    }

                                };

                                // Получаем пришедшие сообщения
                                currentRef.addChildEventListener(messagesListener);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // A read failure only hides the spinner.
                                hideProgress();

                            }
                        };

                        // Слушаем смену состояния комнаты
                        mainRef.addValueEventListener(secretListener);
                    }
                }
            }
        } catch (Exception e) {
            hideProgress();
        }
    }

    /**
     * Saves the storage reference's string form so onRestoreInstanceState can find an upload that
     * is still running, and dismisses the spinner, which is shown again there if an upload
     * remains.
     */
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (storageReference != null) {
            savedInstanceState.putString("reference", storageReference.toString());
        }

        hideProgress();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // No saved reference means no upload was started, so nothing is restored.
        String location = savedInstanceState.getString("reference");
        if (location == null) {
            return;
        }

        storageReference = FirebaseStorage.getInstance().getReferenceFromUrl(location);
        // Only the first active task is reattached; its success listener repeats the share step
        // with request 102, and the failure listener hides the spinner.
        List<UploadTask> tasks = storageReference.getActiveUploadTasks();

        if (tasks.size() > 0) {

            showProgress();

            final UploadTask uploadTask = tasks.get(0);

            final OnSuccessListener listener = new OnSuccessListener() {
                @Override
                public void onSuccess(Object result) {
                    // Same file-name extraction and 0,0,secret_image,fileName link as the first
                    // upload listener, but here the spinner is hidden after the chooser is
                    // started.
                    UploadTask.TaskSnapshot taskSnapshot = (UploadTask.TaskSnapshot) result;
                    try {
                        StorageMetadata metadata = taskSnapshot.getMetadata();
                        String fileName;
                        if (metadata.getPath() != null) {
                            fileName = metadata.getPath();
                        } else {
                            fileName = "";
                        }
                        if (TextUtils.isEmpty(fileName)) {
                            fileName = null;
                        } else {
                            int index = fileName.lastIndexOf('/');
                            if (index != -1) {
                                fileName = fileName.substring(index + 1);
                            }
                        }

                        String shareBody = getApplicationContext().getString(
                                R.string.text_with_message_secret)
                                + " http://app.example/s.html?l="
                                + NetworkUtils.encrypt(
                                "0" + "," + "0" + "," + "secret_image" + "," + fileName);

                        Intent sendIntent = new Intent().setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        sendIntent.putExtra("sms_body", shareBody);
                        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        sendIntent.setType("text/plain");
                        startActivityForResult(
                                Intent.createChooser(
                                        sendIntent,
                                        getString(R.string.str_choose_app_for_send)),
                                102);

                        Analytics.reportEvent("secretPhotoSend");

                        hideProgress();
                    } catch (Exception e) {
                        hideProgress();
                    }
                }
            };

            // Tied to this activity, so the listener is dropped when the activity stops.
            uploadTask.addOnSuccessListener(this, listener);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    hideProgress();
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with IconicsContextWrapper before the activity uses it, so views
        // inflated from this context go through the Iconics wrapper.
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase));
    }

    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chats, menu);

        // The superclass may add its own items after menu_chats is inflated; returning true shows
        // the menu.
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Opens PayActivity; when the user returns, onStart refreshes the balance title.
            case R.id.action_refill:
                Intent intent = new Intent(getApplicationContext(), PayActivity.class);
                startActivity(intent);
                return true;
            default:
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Delivered on the main thread because it updates the action bar, and only received while
     * registered between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBalanceUpdateEvent(BalanceUpdateEvent ev) {
        updateBalanceLabel();
    }

    /**
     * Callback for the audio-permission grant in onNewIntent; onAllowed runs only when every
     * requested permission was granted.
     */
    public interface PermissionGrantedListener {
        void onAllowed();
    }
}
