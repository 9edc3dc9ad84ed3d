/*
 * Collects static UI helpers for scrolling a list to an item, opening store and web links through
 * intents, and asking the user for a rating or for written feedback. The rating flow is driven by
 * values kept in SettingsStore: maybeShowRateAppDialog reads the last answer state and its time,
 * checks the download success ratio through shouldShowRatePrompt, and may call showRateAppDialog,
 * whose buttons store a new state and time. Declining the rating opens showFeedbackDialog, which
 * writes the typed text, a device description and a GMT timestamp as a new document in a Firestore
 * collection picked by the feedback type.
 */
package instagram.downloader.download.videos.photos.cache;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import instagram.downloader.download.videos.photos.R;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static methods and no fields, so calls share no state except what SettingsStore and
 * the Firebase singletons keep.
 */
public class AppFeedbackHelper {

    /**
     * Brings the item at newPosition into view with a smooth scroll, first jumping to within 12
     * items of it when the target is far away. Nothing happens unless the layout manager is a
     * LinearLayoutManager or a subclass of it.
     */
    public static void ensureItemVisible(RecyclerView recyclerView, final int newPosition) {
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
            int lastVisible = linearLayoutManager.findLastVisibleItemPosition();
            // jump close to the target first so the smooth scroll stays short
            if (newPosition < firstVisible) {
                // Example: with first visible 30 and target 10 the gap is 20, above 12, so the
                // list jumps to 22 and the smooth scroll then covers only 12 items; a gap of 12 or
                // less skips the jump.
                if (firstVisible - newPosition > 12) {
                    recyclerView.scrollToPosition(newPosition + 12);
                }
            } else if (newPosition > firstVisible) {
                // The downward gap is measured from the last visible item, so a target already on
                // screen gives a negative gap and no jump; target 60 with last visible 40 jumps to
                // 48 first.
                if (newPosition - lastVisible > 12) {
                    recyclerView.scrollToPosition(newPosition - 12);
                }
            }
            // Starts a vertical non-touch nested scroll only when none is already running, so a
            // nested-scrolling parent takes part in the programmatic scroll.
            if (!recyclerView.hasNestedScrollingParent(ViewCompat.TYPE_NON_TOUCH)) {
                recyclerView.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_NON_TOUCH);
            }
            recyclerView.smoothScrollToPosition(newPosition);
        }
    }

    /**
     * Decides from the stored completed and failed download counts whether the user has had enough
     * success to be asked for a rating. The counts are read as floats so the ratio below is not
     * cut off by integer division.
     */
    public static boolean shouldShowRatePrompt(Context context) {
        float positiveCount = SettingsStore.getDownloadCompleteCount(context);
        float negativeCount = SettingsStore.getDownloadFailedCount(context);
        if (negativeCount == 0) {
            // With no failures at least 4 completions are needed, so 3 gives false and 4 gives
            // true.
            return positiveCount >= 4;
        } else if (positiveCount != 0) {
            // With failures the failed share must be at most 0.2: 8 completed and 2 failed gives 2
            // / 10 = 0.2 and passes, while 7 and 2 gives about 0.22 and fails.
            return (negativeCount / (positiveCount + negativeCount) <= 0.2);
        } else {
            // Failures with no completions never qualify.
            return false;
        }
    }

    public static void openPlayStore(Context context, String app) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
        } catch (android.content.ActivityNotFoundException anfe) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + app);
        }
    }

    public static void openIntentUrl(final Context context, String url) {
        try {
            Intent intent = null;
            if (url.startsWith("intent://")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } else if (url.startsWith("android-intent://")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    intent = Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME);
                }
            }
            if (intent == null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            try {
                context.startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                if (url.startsWith("intent://instagram.com")) {
                    String newUrl = url.replace("intent://instagram.com", "intent://www.instagram.com");
                    intent = Intent.parseUri(newUrl, Intent.URI_INTENT_SCHEME);
                    try {
                        context.startActivity(intent);
                    } catch (android.content.ActivityNotFoundException ignore) {
                    }
                }
            }
        } catch (URISyntaxException ignore) {
        }
    }

    /**
     * Shows a dialog with a text box whose trimmed text is stored in Firestore when the positive
     * button is pressed. feedbackType selects the title and target collection: 0 general feedback,
     * 1 issues, 2 feature ideas, 3 feedback after declining a rating (the only type that sets a
     * hint), 4 failed downloads.
     */
    public static void showFeedbackDialog(final Context context, int feedbackType) {
        String title = "";
        String collectionName = "";
        String feedbackHint = "";
        if (feedbackType == 0) {
            title = context.getString(R.string.title_send_feedback);
            collectionName = context.getString(R.string.collection_name_feedback);
        } else if (feedbackType == 1) {
            title = context.getString(R.string.title_report_issues);
            collectionName = context.getString(R.string.collection_name_issues);
        } else if (feedbackType == 2) {
            title = context.getString(R.string.title_suggest_new_features);
            collectionName = context.getString(R.string.collection_name_new_features);
        } else if (feedbackType == 3) {
            title = context.getString(R.string.title_send_feedback);
            collectionName = context.getString(R.string.collection_name_rate_app);
            feedbackHint = context.getString(R.string.hint_rating_reason);
        } else if (feedbackType == 4) {
            title = context.getString(R.string.title_send_feedback);
            collectionName = context.getString(R.string.collection_name_download_failed);
        }

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.dialog_send_feedback, null);
        final EditText editText = view.findViewById(R.id.etSendFeedback);
        editText.setHint(feedbackHint);
        // collectionName is reassigned above, so it is copied into a final local that the
        // anonymous click listener can capture.
        final String feedbackCollectionName = collectionName;
        final AlertDialog sendFeedbackDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(null)
                .setPositiveButton(context.getString(R.string.send_feedback_positiveButtonText), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Builds a map of content, device details, GMT time and user id, then adds
                        // it to the chosen collection; the write is asynchronous, so its result is
                        // reported by later toasts after the dialog has closed.
                        Toast.makeText(context, context.getString(R.string.message_feedback_sending), Toast.LENGTH_SHORT).show();
                        String feedback = editText.getText().toString().trim();
                        Map<String, Object> userDetails = new HashMap<>();
                        userDetails.put(context.getString(R.string.field_name_content), feedback);
                        userDetails.put(context.getString(R.string.field_name_device), buildDeviceInfo(context));
                        userDetails.put(context.getString(R.string.field_name_time), DateUtils.currentGmtTimestamp());
                        final FirebaseFirestore firestoreDB = FirebaseFirestore.getInstance();
                        final FirebaseAuth mAuth = FirebaseAuth.getInstance();
                        final FirebaseAnalytics responseInfoFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                        String uniqueId = "__" + System.currentTimeMillis();
                        // Without a signed-in user the uid field holds two underscores followed by
                        // the current milliseconds, so anonymous entries still carry a value.
                        userDetails.put("uid", mAuth.getCurrentUser() != null ? mAuth.getCurrentUser().getUid() : uniqueId);
                        firestoreDB.collection(feedbackCollectionName).add(userDetails)
                                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                    @Override
                                    public void onSuccess(DocumentReference documentReference) {
                                        Toast.makeText(context, context.getString(R.string.message_feedback_sended), Toast.LENGTH_LONG).show();
                                        // send firebase event
                                        responseInfoFirebaseAnalytics.logEvent(context.getString(R.string.event_send_feedback), null);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        // A failed write only shows a toast; the typed text is not
                                        // kept for a later attempt.
                                        Toast.makeText(context, context.getString(R.string.message_feedback_failed), Toast.LENGTH_LONG).show();
                                    }
                                });
                    }
                }).setNegativeButton(context.getString(R.string.send_feedback_negativeButtonText), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).create();
        // The view is attached to the built dialog rather than the builder, and show() must come
        // before the delayed task below because AlertDialog buttons can be fetched only after the
        // dialog is shown.
        sendFeedbackDialog.setView(view);
        sendFeedbackDialog.show();
        // Waits for the show_soft_input_delay resource so the dialog window is up before focus and
        // the soft keyboard are requested; the Send button is also disabled and wired to the text
        // box here.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
                final Button button = sendFeedbackDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Send starts disabled because the text box is empty when the dialog opens.
                button.setEnabled(false);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        if (button != null) {
                            String feedBack = editText.getText().toString().trim();
                            // Enables Send only for trimmed text of 1 to 511 characters;
                            // whitespace-only text counts as empty, and 512 or more characters
                            // disables it again.
                            if ((feedBack.length() < 512) && (feedBack.length() > 0)) {
                                button.setEnabled(true);
                            } else {
                                button.setEnabled(false);
                            }
                        }
                    }
                });
            }
        }, context.getResources().getInteger(R.integer.show_soft_input_delay));
    }

    /**
     * Joins the app version, Android release and SDK level, the default locale's country and
     * language names rendered in English, and the model, brand, manufacturer and device name into
     * one comma-separated key=value string.
     */
    private static String buildDeviceInfo(Context context) {
        StringBuilder deviceInfo = new StringBuilder("version=27(1.1.11.3)");
        deviceInfo.append(", android_version=");
        deviceInfo.append(Build.VERSION.RELEASE);
        deviceInfo.append(", android_sdk=");
        deviceInfo.append(Build.VERSION.SDK_INT);
        deviceInfo.append(", country=");
        deviceInfo.append(Locale.getDefault().getDisplayCountry(Locale.US));
        deviceInfo.append(", language=");
        deviceInfo.append(Locale.getDefault().getDisplayLanguage(Locale.US));
        deviceInfo.append(", device_model=");
        deviceInfo.append(Build.MODEL);
        deviceInfo.append(", device_brand=");
        deviceInfo.append(Build.BRAND);
        deviceInfo.append(", device_manufacturer=");
        deviceInfo.append(Build.MANUFACTURER);
        deviceInfo.append(", device_name=");
        deviceInfo.append(Build.DEVICE);
        return deviceInfo.toString();
    }

    /**
     * Shows the three-button rating dialog and records whichever answer comes. Each outcome logs
     * an analytics event with the click kind and promptSource, then stores a state and the current
     * time: 1 for the positive button (which also opens the store page), 3 for the negative button
     * (which opens the feedback dialog with type 3), 2 for the neutral button, and 4 when the
     * dialog is cancelled.
     */
    public static void showRateAppDialog(final Context context, final String promptSource) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.dialog_rate_app, null);
        // One bundle is shared by all four listeners; each writes the same two keys before
        // logging, so the event carries the values of the latest click.
        final Bundle bundle = new Bundle();
        final FirebaseAnalytics rateAppFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        final AlertDialog rateAppDialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.title_rate_app))
                .setMessage(null)
                .setPositiveButton(context.getString(R.string.dialog_rate_app_positive_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        openPlayStore(context, context.getPackageName());
                        bundle.putString(context.getString(R.string.event_key_click), context.getString(R.string.source_dialog_click_rate_it_now));
                        bundle.putString(context.getString(R.string.event_key_source), promptSource);
                        rateAppFirebaseAnalytics.logEvent(context.getString(R.string.event_rate_app), bundle);
                        SettingsStore.setRateType(context, 1);
                        SettingsStore.setRateTime(context, System.currentTimeMillis());
                    }
                })
                .setNegativeButton(context.getString(R.string.dialog_rate_app_negative_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showFeedbackDialog(context, 3);
                        // send firebase event
                        bundle.putString(context.getString(R.string.event_key_click), context.getString(R.string.source_dialog_click_no_thanks));
                        bundle.putString(context.getString(R.string.event_key_source), promptSource);
                        rateAppFirebaseAnalytics.logEvent(context.getString(R.string.event_rate_app), bundle);
                        SettingsStore.setRateType(context, 3);
                        SettingsStore.setRateTime(context, System.currentTimeMillis());
                    }
                })
                .setNeutralButton(context.getString(R.string.dialog_rate_app_neutral_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // send firebase event
                        bundle.putString(context.getString(R.string.event_key_click), context.getString(R.string.source_dialog_click_remind_me_later));
                        bundle.putString(context.getString(R.string.event_key_source), promptSource);
                        rateAppFirebaseAnalytics.logEvent(context.getString(R.string.event_rate_app), bundle);
                        SettingsStore.setRateType(context, 2);
                        SettingsStore.setRateTime(context, System.currentTimeMillis());
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // send firebase event
                        bundle.putString(context.getString(R.string.event_key_click), context.getString(R.string.source_dialog_click_cancel));
                        bundle.putString(context.getString(R.string.event_key_source), promptSource);
                        rateAppFirebaseAnalytics.logEvent(context.getString(R.string.event_rate_app), bundle);
                        SettingsStore.setRateType(context, 4);
                        SettingsStore.setRateTime(context, System.currentTimeMillis());
                    }
                })
                .create();
        rateAppDialog.setView(view);
        rateAppDialog.show();
        // The buttons exist only after show(), so their all-caps styling is turned off here rather
        // than on the builder.
        rateAppDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setAllCaps(false);
        rateAppDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setAllCaps(false);
        rateAppDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                .setAllCaps(false);
    }

    /**
     * Shows the rating dialog only when the user has not rated and shouldShowRatePrompt passes,
     * with a wait after earlier answers: remind later needs more than 3 days (259,200,000 ms)
     * since the stored answer time, declined needs more than 180 days (15,552,000,000 ms), and not
     * answered needs no wait. For example, an answer 4 days ago shows the dialog again in state 2
     * but not in state 3.
     */
    public static void maybeShowRateAppDialog(Context context, String promptSource) {
        // prompt states: 1 rated, 2 remind later, 3 declined, 0 or 4 not answered
        int state = SettingsStore.getRateType(context);
        // 180 * 24 * 60 * 60 is 15,552,000, still within int range, and the final 1000L multiply
        // is done in long, so neither interval overflows.
        long sincePrompt,
                remindLaterInterval = 3 * 24 * 60 * 60 * 1000L,
                declinedInterval = 180 * 24 * 60 * 60 * 1000L;
        long lastAnswerTime = SettingsStore.getRateTime(context);
        // State 1 ends the flow for good: once the user chose to rate, no further checks run.
        if (state != 1) {
            boolean shouldShowRatePrompt = AppFeedbackHelper.shouldShowRatePrompt(context);
            sincePrompt = System.currentTimeMillis() - lastAnswerTime;
            if (state == 2) {
                if (shouldShowRatePrompt && sincePrompt > remindLaterInterval) {
                    showRateAppDialog(context, promptSource);
                }
            } else if (state == 3) {
                if (shouldShowRatePrompt && sincePrompt > declinedInterval) {
                    showRateAppDialog(context, promptSource);
                }
            } else if (state == 0 || state == 4) {
                if (shouldShowRatePrompt) {
                    showRateAppDialog(context, promptSource);
                }
            }
        }
    }

    /**
     * Delegates to openIntentUrl, so plain web links also go through its intent parsing and silent
     * error handling.
     */
    public static void openUrl(final Context context, String url) {
        openIntentUrl(context, url);
    }
}
