package com.sylerel.gamma.view.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.sylerel.gamma.base.BaseActivity;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.MessageStore;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.data.model.NamedValue;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.crypto.KeyManager.KeyBundle;
import com.sylerel.gamma.util.AvatarImages;
import com.sylerel.gamma.util.FileUtils;
import com.sylerel.gamma.util.HtmlContainer;
import com.sylerel.gamma_telstra.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.util.stringencoder.Base64UrlSafeEncoder;

public class WorkflowActivity extends BaseActivity {
  private static final String TAG = "WorkflowActivity";

  private WebView webView = null;
  private HtmlContainer jsBridge = null;

  private boolean dirty = false;
  private String draftText = null;
  private String pendingFieldName = null;
  private MessageItem messageItem;
  private MessageStore messageStore;
  private RosterStore rosterStore;
  /**
   * Camera output file, created for each image request and deleted after any activity result.
   */
  private Uri photoUri;

  /**
   * Every branch of shouldOverrideUrlLoading returns true, so the WebView never loads a navigated
   * URL itself.
   */
  public final class WorkflowWebClient extends WebViewClient {
    Tracker tracker;
    private Context context;

    private WorkflowWebClient(Context context) {
      this.context = context;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      GoogleAnalytics instance = GoogleAnalytics.getInstance(context);
      String content = jsBridge.wrapFileContent(WorkflowActivity.this.messageItem.subject);
      // Takes the text between gamma:gaid=" and the next quote: gamma:gaid="ABC" yields ABC, and
      // an absent attribute yields null, which is replaced below by an empty string.
      String gaid = HtmlContainer.findFirstMatch(content, "(?<=(gamma:gaid=\"))[^\"]*");
      String form = HtmlContainer.getFormTitle(context, content);
      if (gaid == null) gaid = "";
      tracker = instance.newTracker(gaid);
      // The form title serves as both the screen name and the page path of the hit.
      tracker.set("&cd", form);
      tracker.set("&aid", "com.sylerel.gamma_telstra");
      tracker.set("&dp", form);
      com.google.android.gms.analytics.HitBuilders.HitBuilder builder = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder();
      Map map = new HashMap(builder.a);
      if (builder.b != null) {
        map.putAll(builder.b.a());
      }
      // Promotions, products and product lists each keep their own counter, starting at 1 and
      // stepping once per item.
      int promoIndex = 1;
      Iterator iterator = builder.d.iterator();
      Iterator productIterator;
      while (iterator.hasNext()) {
        com.google.android.gms.analytics.ecommerce.Promotion promo = (com.google.android.gms.analytics.ecommerce.Promotion) iterator.next();
        map.putAll(promo.a(com.google.android.gms.analytics.h.a("&promo", promoIndex)));
        ++promoIndex;
      }

      int productIndex = 1;
      iterator = builder.e.iterator();
      while (iterator.hasNext()) {
        com.google.android.gms.analytics.ecommerce.Product product = (com.google.android.gms.analytics.ecommerce.Product) iterator.next();
        map.putAll(product.a(com.google.android.gms.analytics.h.a("&pr", productIndex)));
        ++productIndex;
      }

      // Inside each list the product position restarts at 1, so the second product of the first
      // list gets a key joining the &il text for 1 with the pi text for 2.
      int listIndex = 1;
      iterator = builder.c.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry) iterator.next();
        List productsInList = (List) entry.getValue();
        String listPrefix = com.google.android.gms.analytics.h.a("&il", listIndex);
        productIndex = 1;
        for (productIterator = productsInList.iterator(); productIterator.hasNext(); ++productIndex) {
          com.google.android.gms.analytics.ecommerce.Product product = (com.google.android.gms.analytics.ecommerce.Product) productIterator.next();
          String prefix = String.valueOf(listPrefix);
          String positionKey = String.valueOf(com.google.android.gms.analytics.h.a("pi", productIndex));
          map.putAll(product.a(positionKey.length() != 0 ? prefix.concat(positionKey) : new String(prefix)));
        }

        // A list with an empty name adds no entry; otherwise its name is stored under the list
        // prefix plus nm.
        if (!TextUtils.isEmpty((CharSequence) entry.getKey())) {
          String listKey = String.valueOf(listPrefix);
          String nameSuffix = "nm";
          String suffix = String.valueOf(nameSuffix);
          map.put(suffix.length() != 0 ? listKey.concat(suffix) : new String(listKey), (String) entry.getKey());
        }
        ++listIndex;
      }

      // A new tracker is made on every page finish, so each load sends one screen view.
      tracker.send(map);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (url.startsWith("gamma://map?")) {
        try {
          url = URLDecoder.decode(url.substring(12), "UTF-8");
          // Values are read by position, not by name: a=1.5&b=2.5 gives 1.5 and 2.5, which opens
          // geo:1.5,2.5?q=1.5,2.5.
          String latitude = url.split("&")[0].split("=")[1];
          String longitude = url.split("&")[1].split("=")[1];

          Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude));
          startActivity(mapIntent);

          return true;
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        return true;
      } else if (url.startsWith("gamma://message?")) {
        // Without a pending action on the thread, no reply is sent and the form just closes.
        if (messageStore.hasPendingAction(messageItem.sender, messageItem.extra)) {
          int chatId = messageStore.findChatId(messageItem.packetId);
          MessageItem draftMessage = messageStore.findMessageInThread(messageItem.sender, messageItem.extra, String.valueOf(chatId));
          // A saved draft for this thread is deleted before the real reply is sent.
          if (draftMessage != null) {
            messageStore.deleteByThreadAction(chatId);
          }

          try {
            // 5 and 9 are the lengths of type= and response=. For
            // type=text/plain&response=hi%20there the type is text/plain and the decoded response
            // is hi there, so the type must come first and end at an &.
            int typeStart = 5 + url.indexOf("type=");
            int responseStart = 9 + url.indexOf("response=");
            String contentType = url.substring(typeStart, url.indexOf("&", typeStart));

            url = URLDecoder.decode(url.substring(responseStart), "UTF-8");

            MessageItem reply = new MessageItem();
            reply.direction = 1;
            reply.extra = messageItem.extra;
            reply.recipient = pinSettings.username;
            reply.sender = messageItem.sender;
            reply.threadId = messageStore.findChatId(messageItem.packetId);
            // JSON answers arrive base64 encoded and go out as media with the sender's recipient
            // keys, with a timestamped .txt name as the body.
            if (contentType.equals("application/json")) {
              byte[] payload = Base64.decode(url, Base64.DEFAULT);
              url = "MessageItem-" + (new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault())).format(new Date()) + ".txt";
              reply.payload = payload;
              reply.body = url;
              reply.contentType = "application/json";

              app.xmppConnection.chatManager.sendMediaAsync(reply, app.keyManager.getRecipientKeysByJid(reply.sender), false, false);
            } else {
              reply.contentType = "text/plain";
              reply.messageId = pinSettings.username;
              reply.body = url;
              app.xmppConnection.chatManager.sendMessage(reply, false, false);
            }

            // Sets the app-wide draftSent flag and returns RESULT_OK; the overridden finish also
            // reopens the chat.
            app.draftSent = true;
            Intent resultIntent = new Intent();
            setResult(RESULT_OK, resultIntent);
            finish();
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }

        } else {
          finish();
        }

        return true;
      } else if (url.startsWith("gamma://dirty")) {
        dirty = true;
        return true;
      } else if (url.startsWith("gamma://draft")) {
        try {
          // Decodes everything after the first 23 characters; a decoding failure keeps the
          // previous draft.
          draftText = URLDecoder.decode(url.substring(23), "UTF-8");
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }

        return true;
      } else if (url.startsWith("gamma://image?")) {
        try {
          url = URLDecoder.decode(url.substring(14), "UTF-8");
          // The value after the first = names the form field: field=photo gives photo.
          pendingFieldName = url.split("=")[1];
          String externalFileDir = getBaseContext().getExternalFilesDir(null) + "/gamma-" + Long.toString((new Date()).getTime()) + ".jpg";
          photoUri = Uri.fromFile(new File(externalFileDir));
          List<Intent> inIntents = new ArrayList();
          Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
          Iterator cameraIterator = getPackageManager().queryIntentActivities(takePictureIntent, 0).iterator();

          // one capture intent per installed camera app, offered next to the gallery picker
          while (cameraIterator.hasNext()) {
            ResolveInfo camera = (ResolveInfo) cameraIterator.next();
            String packageName = camera.activityInfo.packageName;
            // Each copy is pinned to one camera activity and writes into photoUri, where
            // onActivityResult looks when no picked uri comes back.
            Intent intent = new Intent(takePictureIntent);
            intent.setComponent(new ComponentName(camera.activityInfo.packageName, camera.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            inIntents.add(intent);
          }

          Intent galleryIntent = new Intent();
          galleryIntent.setType("image/*");
          galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
          Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.Select_Source));
          // Camera intents sit beside the gallery picker in one chooser; onActivityResult handles
          // request code 2010.
          chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, inIntents.toArray(new Parcelable[0]));
          startActivityForResult(chooserIntent, 2010);
          return true;
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
          return true;
        }
      } else {
        if (url.startsWith("gamma://link")) {
          try {
            // Text after a 17-character prefix is decoded; empty links are ignored.
            String link = URLDecoder.decode(url.substring(17), "UTF-8");
            if (link != null && !link.equals("")) {
              try {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(viewIntent);
              } catch (Exception e) {
                e.printStackTrace();
                if (!link.startsWith("http://") && !link.startsWith("https://")) {
                  link = "http://" + link;
                  Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                  startActivity(linkIntent);
                }
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        // Unrecognised URLs are consumed too, so the page cannot navigate away from the form.
        return true;
      }
    }
  }

  private void discardDraft(DialogInterface dialog, int which) {
    finish();
  }

  /**
   * Stores the draft as the thread's single outgoing draft message, encrypted when the sender has
   * keys, then leaves.
   */
  private void saveDraft(DialogInterface dialogInterface, int i) {
    String fileName = "DRAFT_WORKFLOW_PACKETID";
    MessageStore chatDao = this.messageStore;
    String jid = this.messageItem.sender;
    String content = this.draftText;

    String packetId = this.messageItem.extra;
    int chatId = this.messageStore.findChatId(this.messageItem.packetId);
    MessageItem message = new MessageItem();
    message.sender = jid;
    int keyVersion = 1;
    message.direction = 1;
    message.contentType = "soprano/json";
    message.deliveryStatus = 3;
    message.sendStatus = 7;
    message.expiryMode = 0;
    message.recipient = chatDao.settings.username;
    message.packetId = fileName;
    message.payload = content.getBytes();
    message.extra = packetId;
    message.threadId = chatId;

    RosterItem rosterItem = chatDao.rosterStore.getRosterItem(message.sender);
    Map<String, NamedValue> recipientKeys = chatDao.application.keyManager.getRecipientKeysByJid(message.sender);
    boolean isKeyed = false;
    // A null key map counts as no keys, so the draft stays plain with key version 1.
    if (recipientKeys != null) {
      isKeyed = recipientKeys.size() > 0;
    }
    if (isKeyed) {
      String wrappedKey = null;
      // When the key manager is locked, or encryptMessage returns null, path stays null and the
      // payload stays plain text.
      if (chatDao.application.keyManager.ensureUnlocked()) {
        keyVersion = rosterItem.keySpec;
        KeyBundle keys = chatDao.application.keyManager.encryptMessage(content.getBytes(), recipientKeys, keyVersion);
        if (keys != null) {
          message.payload = keys.encryptedPayload;
          // The wrapped key goes into path, the field onCreate checks before decrypting.
          wrappedKey = Base64.encodeToString(keys.wrappedKey, Base64.DEFAULT);
        }
      }
      message.path = wrappedKey;
    }

    content = "MessageItem-" + (new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault())).format(new Date()) + ".txt";
    message.body = content;
    message.sentTime = chatDao.nextTimestamp(jid);
    // width and height hold the key revision and the roster item's keySpec, the pair onCreate
    // passes to decryptMessage.
    message.width = chatDao.keyStore.loadKeyRecord().keyRevision;
    message.height = keyVersion;
    // The thread's earlier draft is deleted first so that only one remains.
    chatDao.deleteByThreadAction(chatId);
    chatDao.saveOutgoing(message);
    finish();
  }

  @Override
  public void finish() {
    Intent intent = new Intent(WorkflowActivity.this, ChatActivity.class);
    RosterItem rosterItem = this.rosterStore.getRosterItem(this.messageItem.sender);
    intent.putExtra("roster_item", rosterItem);
    startActivity(intent);
    super.finish();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    try {
      // Only an OK result from the image chooser is read, but every result still reaches the file
      // cleanup.
      if (resultCode == RESULT_OK && requestCode == 2010) {
        Uri selectedImageUri;
        // camera results come without a picked uri, so fall back to the prepared file
        if (data == null || data.getAction() != null || (selectedImageUri = data.getData()) == null) {
          selectedImageUri = photoUri;
        }

        try {
          String imageFilePath = selectedImageUri.getLastPathSegment();
          if (!imageFilePath.contains(".")) {
            (new StringBuilder()).append(imageFilePath).append(".jpg");
          }

          byte[] imageBytes = AvatarImages.compressImageFromUri(getBaseContext(), selectedImageUri, 500, 500);
          if (imageBytes != null) {
            // NO_WRAP keeps the base64 on one line, since a line break would end the JavaScript
            // string literal below.
            String b64Image = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
            webView.loadUrl("javascript: HostResponse({'field': '" + pendingFieldName + "', 'value': '" + b64Image + "'});");
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      // The capture file is deleted once an image request has run, even when a gallery picture was
      // chosen.
      if (photoUri != null) {
        FileUtils.deleteFile(photoUri.getPath());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  public void onBackPressed() {
    // A dirty form first asks the page for its draft through HostDraft, then asks whether to save;
    // cancelling the dialog keeps the form open.
    if (dirty) {
      webView.loadUrl("javascript: HostDraft()");
      AlertDialog messageDialog = (new AlertDialog.Builder(this)).create();
      String message = getString(R.string.interactivemessagesSaveDraft1);
      String title = getString(R.string.interactivemessagesSaveDraftTitle);
      messageDialog.setIcon(0);
      messageDialog.setTitle(title);
      messageDialog.setMessage(message);
      messageDialog.setCancelable(true);
      messageDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.Yes), (dialog, which) -> {
        this.saveDraft(dialog, which);
      });
      messageDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.No), (dialog, which) -> {
        this.discardDraft(dialog, which);
      });
      messageDialog.setIcon(android.R.drawable.ic_dialog_alert);
      messageDialog.show();
    } else {
      finish();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_workflow);
    this.setupToolbar(true);
    this.webView = (WebView) this.findViewById(R.id.web_view);
    this.messageStore = Database.getMessageStore(this);
    this.rosterStore = Database.getRosterStore(this);
    this.jsBridge = new HtmlContainer(this, new WorkflowCallbackListener(this), "gammaCallback");

    // Page scripts are required because the host calls HostResponse, HostDraft and SetPayload
    // inside the form.
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setDomStorageEnabled(true);
    this.webView.setWebChromeClient(new WebChromeClient());
    this.webView.setWebViewClient(new WorkflowWebClient(this));
    this.messageItem = getIntent().getParcelableExtra("message_item");
    String urlPayload = this.messageItem.subject;
    String data = this.jsBridge.wrapFileContent(urlPayload);
    // A non-null path holds the wrapped key. With a ready key manager, the form file is decrypted
    // using path, width and height and then wrapped as a payload instead.
    if (this.messageItem.path != null && this.keyManager.isReady()) {
      byte[] messageBody = FileUtils.readBytes(this.messageItem.subject);
      byte[] plaintext = this.keyManager.decryptMessage(this.messageItem.path, messageBody, this.messageItem.width, this.messageItem.height);
      urlPayload = new String(plaintext);
      data = this.jsBridge.wrapPayload(urlPayload);
    }

    int chatId = this.messageStore.findChatId(this.messageItem.packetId);
    // A saved draft is preferred; the query below finds this user's sent response in the thread as
    // a fallback.
    MessageItem draftMessage = this.messageStore.findMessageInThread(this.messageItem.sender, messageItem.extra, String.valueOf(chatId));
    MessageItem responseMessage = null;
    String threadId = String.valueOf(chatId);
    String sender = this.messageItem.sender;
    String extraId = this.messageItem.extra;
    // Matches the sender, the chat id as thread_action, from_me 1 and the message's extra as
    // thread; only the first row is read.
    Cursor cursor = this.messageStore.database.query("viewchats", MessageStore.MESSAGE_COLUMNS, "jid = ? AND thread_action = ? AND from_me = ? AND thread = ? ", new String[]{sender, threadId, "1", extraId}, null, null, null);
    if (cursor != null) {
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        responseMessage = this.messageStore.readMessage(cursor);
      }

      cursor.close();
    }
    if (draftMessage == null) {
      draftMessage = responseMessage;
    }

    // The restored text is the payload when path is set and the body otherwise, passed to
    // SetPayload as URL-safe base64.
    if (draftMessage != null) {
      String messageBody;
      if (draftMessage.path != null) {
        messageBody = new String(draftMessage.payload);
      } else {
        messageBody = draftMessage.body;
      }
      data = data + "<SCRIPT>SetPayload('" + Base64UrlSafeEncoder.encode(messageBody) + "');</SCRIPT>";
    }

    // The asset base URL lets the form resolve relative references against the app's bundled
    // assets.
    webView.loadDataWithBaseURL("file:///android_asset/.", data, "text/html", "UTF-8", null);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Keeps the WebView's pause state in step with the activity.
    webView.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    webView.onResume();
  }
}
