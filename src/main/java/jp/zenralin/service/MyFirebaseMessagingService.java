/*
 * Turns each incoming Firebase message into a system notification and reports refreshed push
 * tokens. onMessageReceived hands the message to sendNotification. That method takes the title and
 * body from the notification payload, or failing that from the data map, attaches a tap intent
 * when the data carries a url, and shows the notification either at once or after an image
 * download. Tokens are wrapped in a small JSON object and passed to WebViewActivity for upload.
 * Image targets are kept in a static set shared across messages.
 */
package jp.zenralin.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.zenralin.R;
import jp.zenralin.activity.WebViewActivity;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

  private static final String TAG = "mizu";
  /**
   * Strong references to in-flight Picasso targets; each target removes itself in either callback.
   */
  private static final Set<Target> sTargets = new HashSet<>();

  @Override public void onMessageReceived(final RemoteMessage remoteMessage) {
    Log.d(TAG, "From: " + remoteMessage.getFrom());

    sendNotification(remoteMessage);
  }

  @Override public void onNewToken(final String token) {
    Log.d(TAG, "token refreshed");

    try {
      JSONObject json = new JSONObject();
      json.put("platform", "google");
      json.put("pushToken", token);
      // The payload is the string form of {"platform":"google","pushToken":token}; a failure here
      // is only logged.
      WebViewActivity.UploadPushToken(json.toString());

    } catch (Exception e) {
      Log.d("SplashActivity", e.getMessage());
    }
  }

  private void sendNotification(final RemoteMessage remoteMessage) {
	  final Map<String, String> data = remoteMessage.getData();

    String title = "";
    String message = "";

    // With a notification payload, the data map is not consulted for text; either source may leave
    // title null, which is checked below.
    if(remoteMessage.getNotification() != null) {
      title = remoteMessage.getNotification().getTitle();
      message = remoteMessage.getNotification().getBody();
    } else {
      title = data.get("title");
      message = data.get("body");
    }



    // The same resource string serves as the channel id and, on Oreo and later, as the channel's
    // visible name.
    String channelId = getString(R.string.notification_channel_name);

    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
        .setSmallIcon(R.drawable.mj_app_icon)
        .setColor(ContextCompat.getColor(this, R.color.colorIcon))
        .setContentText(message)
        .setAutoCancel(true)
        .setSound(defaultSoundUri);

		if ((title != null) && (!title.isEmpty())) {
			notificationBuilder.setContentTitle(title);
		}

    if(data.get("url") != null) {
      // CLEAR_TOP closes any activities above an existing WebViewActivity in the task before this
      // intent is delivered.
      Intent intent = new Intent(this, WebViewActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  intent.putExtra("url", data.get("url"));

      // The update flag puts this message's extras into the PendingIntent, so a tap opens this
      // message's url, not an earlier one's.
      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

      notificationBuilder.setContentIntent(pendingIntent);
    }

    final NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

// Since android Oreo notification channel is needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(channelId,
          channelId,
          NotificationManager.IMPORTANCE_DEFAULT);
      // Runs before every notify, including the delayed image path, because on Oreo and later a
      // notification posted to a missing channel is not shown.
      notificationManager.createNotificationChannel(channel);
    }

    if(data.get("image-url") != null) {
      final String imageUrl = data.get("image-url");
      //---------- This has to go on the UI Thread ---------------
      new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
              // Picasso holds its Target weakly, so sTargets holds it until a callback.
              Target target = new Target() {
                  @Override
                  public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                      sTargets.remove(this);
                      notificationBuilder.setLargeIcon(bitmap);
                      notificationManager.notify(0, notificationBuilder.build());
                  }

                  @Override
                  public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                      sTargets.remove(this);
                      // A failed image still posts the notification, just without a large icon.
                      notificationManager.notify(0, notificationBuilder.build());
                  }

                  @Override
                  public void onPrepareLoad(Drawable placeHolderDrawable) {

                  }
              };
              sTargets.add(target);
              Picasso.get().load(imageUrl).into(target);
          }
      });
    } else {
      // Every path posts with id 0, so a new message replaces the notification left by the
      // previous one.
      notificationManager.notify(0, notificationBuilder.build());
    }
  }
}
