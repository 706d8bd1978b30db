/*
 * Builds the round avatar bitmaps shown for roster items, and the badged and group variants made
 * from them, through static methods that share no fields. getAvatarForItem picks a source in a
 * fixed precedence. Several of its paths end in circularAvatar, which scales, centre-crops and
 * masks an image into a circle, or in createGroupAvatar, which tiles up to three participant
 * images on a 100 by 100 canvas. updateAvatar chains getAvatarForItem, badgeAvatar and
 * saveAvatarFile to write a badged PNG under the app's external files directory and record its
 * path in the roster store. compressImageFromUri and decodeScaledOriented handle images given by
 * URI: they find a rotation from MediaStore or EXIF, downsample while decoding, rotate and
 * re-encode as PNG.
 */
package com.sylerel.gamma.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Base64;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.data.messages.MessageStore;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.view.customview.IconDrawable;
import com.sylerel.gamma_telstra.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class AvatarImages {

    /**
     * Turns the bounds from a bounds-only decode into a BitmapFactory inSampleSize. For 4000x3000
     * with a request of 800x600, width is larger, so the result is round(3000/600) = 5. When only
     * the longer side is over its limit, the ratio can round to 0, as with 2000x100 against
     * 800x800. BitmapFactory treats any value of 1 or less as 1.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int sampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // Scale by the ratio of the shorter side to its requested size
            if (width > height) {
                sampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                sampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return sampleSize;
    }


    /**
     * Returns the bundled no_avatar image as a 100 pixel circle. If decoding throws, bmp stays
     * null and circularAvatar decodes the same resource itself.
     */
    public static Bitmap defaultAvatar(final Context context) {
        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_avatar);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return AvatarImages.circularAvatar(context, bmp, 100);
    }

    /**
     * Scales the image so its shorter side equals size, keeping the aspect ratio. It then
     * centre-crops to size by size and masks the result to a circle. A null bitmap is replaced by
     * the no_avatar drawable before any of this.
     */
    public static Bitmap circularAvatar(final Context context, final Bitmap bitmap, final int size) {

        Bitmap originalBmp = bitmap;
        if (originalBmp == null) {
            originalBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_avatar);
        }

        // Check orientation
        final int originalWidth = originalBmp.getWidth();
        final int originalHeight = originalBmp.getHeight();
        int newWidth = 0;
        int newHeight = 0;
        // For 300x200 with size 100, the width is at least the height, so newWidth = 300*100/200 =
        // 150 and newHeight = 100. Integer division never takes either side below size.
        if (originalWidth >= originalHeight) {
            newWidth = originalWidth * size / originalHeight;
            newHeight = size;
        } else {
            newHeight = originalHeight * size / originalWidth;
            newWidth = size;
        }

        // Scale the bitmap
        Bitmap bmp = Bitmap.createScaledBitmap(originalBmp, newWidth, newHeight, false);

        // The crop target is RGB_565, so it is opaque. All transparency in the output comes from
        // the circular mask drawn afterwards.
        Bitmap croppedBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(croppedBitmap);
        Rect newRect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        Rect origialRect = new Rect(0, 0, size, size);

        // Continuing the 150x100 example: cropWidth is 50, dx is 25 and dy is 0. The source rect
        // is inset to 25..125 by 0..100 and the destination keeps the full square. The destination
        // insets are 0 whenever the scaled image is at least size on both sides.
        int cropWidth = newRect.width() - origialRect.width();
        int cropHeight = newRect.height() - origialRect.height();
        int dx = cropWidth/2;
        int dy = cropHeight/2;
        newRect.inset(Math.max(0, dx), Math.max(0, dy));
        origialRect.inset(Math.max(0, -dx), Math.max(0, -dy));

        canvas.drawBitmap(bmp, newRect, origialRect, null);

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas cvs = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight());
        final RectF rectF = new RectF(rect);
        // A corner radius equal to size, which is at least half of each side, turns the rounded
        // rectangle into a full circle.
        final float roundPx = size;

        paint.setAntiAlias(true);
        cvs.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);

        // The grey circle must be drawn first. SRC_IN then keeps crop pixels only where this
        // circle has alpha, so the grey itself never shows.
        cvs.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        cvs.drawBitmap(croppedBitmap, rect, rect, paint);

        return output;
    }

    /**
     * Composes a 110 by 110 image. The second argument is scaled to 50x50 and centred on a 100
     * pixel colorPrimaryDark circle, which is offset by 5 pixels. The third argument is scaled to
     * 45x45, placed at (3,3) on a white 50x50 square, cut to a circle and drawn at (60,60). That
     * badge fills the canvas's bottom-right corner up to its edge at 110.
     */
    private static Bitmap badgeAvatar(final Context context, final Bitmap avatar, final Bitmap statusIcon) {

        int size = 100;

        Bitmap croppedAvatar = Bitmap.createScaledBitmap(avatar,50, 50, false);
        // A 50 pixel image on a 100 pixel canvas gives left = top = 25, which centres it.
        float left = ((float)size/2) - ((float)croppedAvatar.getWidth()/2);
        float top =  ((float)size/2) - ((float) croppedAvatar.getHeight()/2);

        Bitmap bgBmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bgBmp);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bgBmp.getWidth(), bgBmp.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = size;


        int color = ContextCompat.getColor(context, R.color.colorPrimaryDark);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bgBmp, rect, rect, paint);

        canvas.drawBitmap(croppedAvatar, left, top, null);

        int badgeBgDimension = 110;
        Bitmap badgeBg = Bitmap.createBitmap(badgeBgDimension, badgeBgDimension, Bitmap.Config.ARGB_8888);
        Canvas badgeBgCanvas = new Canvas(badgeBg);

        // 110/2 - 100/2 = 5, so the 100 pixel circle is centred with a 5 pixel margin.
        float left2 = ((float)badgeBgDimension/2) - ((float)bgBmp.getWidth()/2);
        float top2 =  ((float)badgeBgDimension/2) - ((float) bgBmp.getHeight()/2);
        badgeBgCanvas.drawBitmap(bgBmp, left2, top2, null);


        Bitmap badgeIconBg = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        Canvas badgeIconBgCanvas = new Canvas(badgeIconBg);
        badgeIconBgCanvas.drawColor(Color.WHITE);
        int badgeColor = ContextCompat.getColor(context, R.color.white);
        Paint paint2 = new Paint();
        paint2.setColor(badgeColor);
        badgeIconBgCanvas.drawBitmap(badgeIconBg, 0, 0, null);

        Bitmap croppedIcon = Bitmap.createScaledBitmap(statusIcon,45, 45, false);
        badgeIconBgCanvas.drawBitmap(croppedIcon, 3, 3, null);

        // The white square becomes a round white disc behind the status image. The 3 pixel offset
        // leaves a thin white ring around it.
        Bitmap roundedBadgeIconBg = toCircle(badgeIconBg);

        badgeBgCanvas.drawBitmap(roundedBadgeIconBg, 60, 60, null);

        return badgeBg;
    }

    /**
     * Precedence: a contact avatar looked up by locale, then an action item, a group chat, a
     * roster group, the item's own avatar, and finally the default circle. Group paths return null
     * when there are no avatars.
     */
    public static Bitmap getAvatarForItem(Context context, RosterItem item) {
        // Holds a contact photo only if the lookup below both runs and decodes.
        Bitmap itemAvatar = null;

        // The contact lookup runs only while the avatar is unsynced or absent, and only when
        // locale (the phone contact id) is set.
        if (!item.foundName || item.avatarPath == null) {
            if (item.locale != null) {
                Database.getMessageStore(context);
                RosterItem contact = MessageStore.loadPhoneContact(context.getContentResolver(), item.locale);
                // The contact photo is used only when the item has no avatarPath of its own. When
                // foundName is false but a path is set, the lookup still runs and its result is
                // discarded. If loadBitmapFromUri fails and returns null, the chain below takes
                // over.
                if (item.avatarPath == null && contact.avatarPath != null) {
                    itemAvatar = loadBitmapFromUri(context, Uri.parse(contact.avatarPath));
                }
            }
        }

        if (itemAvatar != null) {
            return itemAvatar;
        } else if (item.formId != null) {
            return buildItemAvatar(context, item);
        } else if (item.isMeeting) {
            return groupAvatarById(context, item.jid);
        } else if (item.isGroup) {
            return groupAvatarFromRoster(context, item.jid);
        } else if (item.avatarPath != null) {
            return decodeBase64Avatar(context, item.avatarPath);
        } else {
            return circularAvatar(context, null, 100);
        }
    }

    /**
     * Hands the string to FileUtils.readBytes and decodes the returned bytes. Any exception,
     * including a null byte array, leaves bmp null. The result is then the default no_avatar
     * circle at 100 pixels, never null.
     */
    public static Bitmap decodeBase64Avatar(final Context context, final String avatar) {

        Bitmap bmp = null;

        if (avatar != null) {
            try {
                byte[] encodeByte = FileUtils.readBytes(avatar);
                bmp = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //create round bitmap
        return circularAvatar(context, bmp, 100);
    }

    /**
     * Resolves iconName as a string resource holding an icon glyph. It renders that glyph with the
     * colour resource colorId at the drawable's intrinsic size.
     */
    public static Bitmap createIconAvatar(Context context, String iconName, int colorId) {

        int icon = context.getResources().getIdentifier(iconName, "string", context.getPackageName());
        // Android resource names cannot contain hyphens, so an id of 0 is retried with
        // underscores. For example, "fa-user" is looked up again as "fa_user".
        if (icon == 0) {
            String iconName2 = iconName.replaceAll("-","_");
            icon = context.getResources().getIdentifier(iconName2, "string", context.getPackageName());
        }

        IconDrawable.Builder builder = new IconDrawable.Builder(context, icon);
        builder.color = ContextCompat.getColor(context, colorId);

        return drawableToBitmap(builder.build());
    }

    /**
     * Lays out the avatars on a 100 by 100 transparent canvas. The first goes in the left column's
     * upper 50 pixel slot, and the second in the slot below it. A null or empty list gives the
     * default circle instead. status is a Base64 image that is overlaid only when the list has one
     * or two entries.
     */
    private static Bitmap createGroupAvatar(final Context context, final List<String> avatars, final String status) {

        if (avatars == null) { return circularAvatar(context, null, 100);}
        else if (avatars.size() == 0) { return circularAvatar(context, null, 100);}
        else {

            Bitmap avatar = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(avatar);

            canvas.drawARGB(0, 0, 0, 0);

            int size = avatars.size();

            if (size > 0) {
                drawAvatarPart(context, canvas, avatars.get(0), 0);
            }

            if (size >= 2) {
                drawAvatarPart(context, canvas, avatars.get(1), 50);
            }

            // With exactly three avatars, the third is drawn as a 50 pixel circle at the centre.
            // The "+N" disc below then covers it.
            if (size == 3) {

                String avatarPath = avatars.get(2);

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(0xff424242);

                Bitmap bmp = null;
                if (avatarPath != null) {
                    bmp = BitmapFactory.decodeFile(avatarPath);
                }
                if (bmp == null) {
                    bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_avatar);
                }

                bmp = toCircle(Bitmap.createScaledBitmap(bmp,50, 50, false));

                float left = 25.0f;
                float top =  25.0f;

                canvas.drawBitmap(bmp, left, top, paint);

            }

            // With three or more avatars, a blue disc of radius 25 at the centre shows the count
            // of all but the first. Three avatars give "+2", and five give "+4".
            if (size >= 3) {

                int plusColor = 0xff007aff;
                Paint plusBgPaint = new Paint();
                plusBgPaint.setColor(plusColor);
                plusBgPaint.setAntiAlias(true);
                canvas.drawCircle(50.0f, 50.0f, 25.0f, plusBgPaint);

                Paint plusPaint = new Paint();
                plusPaint.setColor(Color.WHITE);
                plusPaint.setAntiAlias(true);
                plusPaint.setTextAlign(Paint.Align.CENTER);
                plusPaint.setTextSize(22.5f);
                canvas.drawText("+" + String.valueOf((size-1)), 48.75f, 57.5f, plusPaint);

            }


            if (status != null) {
                // With a single avatar, the status image fills the empty lower-left slot. It goes
                // through circularAvatar at 400 pixels before being scaled down to 50.
                if (size == 1) {
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setColor(0xff424242);

                    Bitmap bmp = null;
                    if (status != null) {
                        byte[] decodedString = Base64.decode(status, Base64.DEFAULT);
                        bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, new BitmapFactory.Options());
                        bmp = circularAvatar(context, bmp, 400);
                    }
                    if (bmp == null) {
                        bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_avatar);
                    }

                    bmp = Bitmap.createScaledBitmap(bmp,50, 50, false);

                    Rect rectOld = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                    RectF rectNew = new RectF(0, 50, 50, 100);
                    float roundPx = 50;
                    canvas.drawRoundRect(rectNew, roundPx, roundPx, paint);

                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(bmp, rectOld, rectNew, paint);
                } else if (size == 2) {
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setColor(0xff424242);

                    Bitmap bmp = null;
                    if (status != null) {
                        byte[] decodedString = Base64.decode(status, Base64.DEFAULT);
                        bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, new BitmapFactory.Options());
                        bmp = circularAvatar(context, bmp, 400);
                    }
                    if (bmp == null) {
                        bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_avatar);
                    }

                    bmp = toCircle(Bitmap.createScaledBitmap(bmp,50, 50, false));

                    float left = 25.0f;
                    float top =  25.0f;

                    canvas.drawBitmap(bmp, left, top, paint);

                }
            }

            return avatar;
        }
    }


    /**
     * Masks src to a circle, using src's width for the radius and its centre from integer halves.
     * It is meant for square input; every caller here passes 50x50.
     */
    private static Bitmap toCircle(Bitmap src) {

        Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cvs = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());

        paint.setAntiAlias(true);
        cvs.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);

        // The opaque grey circle is what SRC_IN keeps source pixels against. Anything outside the
        // circle stays transparent.
        cvs.drawCircle(src.getWidth()/2, src.getHeight()/2, src.getWidth()/2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        cvs.drawBitmap(src, rect, rect, paint);

        return output;
    }

    /**
     * Renders a drawable at its intrinsic size. Sizes of zero or less, which drawables without an
     * intrinsic size report, become 1 because Bitmap.createBitmap rejects non-positive dimensions.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        width = width > 0 ? width : 1;
        int height = drawable.getIntrinsicHeight();
        height = height > 0 ? height : 1;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Decodes imageData in two passes. The first reads only the bounds so that computeSampleSize
     * can choose a power of downsampling, and the second decodes the pixels. The bitmap is then
     * rotated when rotation is non-zero. If the data is not an image, the second decode returns
     * null.
     */
    public static Bitmap decodeScaledOriented(byte[] imageData, int reqWidth, int reqHeight, int rotation) {
        Bitmap bitmap;
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPurgeable = true;
        // With inJustDecodeBounds set, this call returns no bitmap. It only fills outWidth and
        // outHeight for the sample size calculation.
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

        // Calculate inSampleSize
        options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        options.inDither = false;
        options.inInputShareable = true;
        // A 32 KB scratch buffer is handed to the decoder for its temporary work.
        options.inTempStorage = new byte[32 * 1024];

        bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

        if (rotation != 0) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            // EXIF orientation codes are mapped to degrees, other values are used as degrees
            int degrees = rotation;
            // ORIENTATION_ROTATE_90, _180 and _270 are EXIF codes 6, 3 and 8. A value such as 90
            // falls through unchanged and is used as 90 degrees.
            if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }

            Matrix mtx = new Matrix();
            mtx.postRotate(degrees);
            // Bitmap.createBitmap with a matrix returns a new rotated bitmap, with filtering on.
            // For 90 and 270 degrees its width and height are swapped.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
        }

        return bitmap;
    }

    /**
     * Writes the avatar as PNG, where the quality of 100 has no effect because PNG is lossless.
     * The file is named ID followed by "avatar" and goes in the app's external files directory. It
     * returns a file URI, or null when storage is not mounted, the write yields no file, or any
     * step throws.
     */
    private static Uri saveAvatarFile(final Context context, final String ID, final Bitmap avatar) {

        Uri uri = null;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            try {
                ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                avatar.compress(Bitmap.CompressFormat.PNG, 100, outstr);
                byte[] imgArr= outstr.toByteArray();

                String name = ID + "avatar";

                File f = FileUtils.writeFileIn(context.getExternalFilesDir(null), name, imgArr);

                if (f != null) {
                    uri = Uri.fromFile(f);
                }

            } catch (Exception e) {
            }
        }

        return uri;
    }

    /**
     * Builds a status image and puts it at the centre of a badge composite, with the roster item's
     * current avatar as the corner badge. It then saves the composite and records its path against
     * the item's form. A status resource name takes priority over status2, a Base64 image.
     */
    public static void updateAvatar(final Context context, final String ID, final String type, final String status, final String status2) {
        RosterStore rosterStore = Database.getRosterStore(context);
        Bitmap originalIcon = AvatarImages.getAvatarForItem(context, Database.getRosterStore(context).getRosterItem(ID));

        Bitmap statusBitmap = null;
        if (status != null) {
            // As in createIconAvatar, a missing resource name is retried with hyphens replaced by
            // underscores. The glyph is drawn white at size 50.
            int icon = context.getResources().getIdentifier(status, "string", context.getPackageName());
            if (icon == 0) {
                String status2r = status.replaceAll("-","_");
                icon = context.getResources().getIdentifier(status2r, "string", context.getPackageName());
            }
            IconDrawable.Builder builder = new IconDrawable.Builder(context, icon);
            builder.color = ContextCompat.getColor(context, R.color.white);
            builder.size = 50;
            statusBitmap = drawableToBitmap(builder.build());
        } else if (status2 != null) {
            byte[] encodeByte = Base64.decode(status2, Base64.DEFAULT);
            statusBitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        }

        // Argument order matters: badgeAvatar centres its second argument and badges its third. So
        // the status image goes in the middle and the roster avatar goes in the corner.
        Bitmap compositeBitmap = badgeAvatar(context, statusBitmap, originalIcon);

        String formId = rosterStore.findFormId(ID, type);

        // Using ID + formId as the file key gives each form of the same item its own file. For
        // example, ID "42" with formId "7" writes "427avatar".
        Uri uri = saveAvatarFile(context, ID + formId, compositeBitmap);

        // If the file could not be written, the stored form avatar path is left unchanged.
        if (uri != null) {
            rosterStore.updateFormAvatar(ID, formId, uri.getPath());
        }
    }

    /**
     * Reads the image behind uri, downsamples it towards w by h, rotates it upright and re-encodes
     * it as PNG. Returns null when the stream cannot be opened or read, or does not decode as an
     * image.
     */
    public static byte[] compressImageFromUri(final Context context, Uri uri, int w, int h) {

        // The rotation is looked up in up to three steps, and each step runs only while the result
        // is still 0. First the MediaStore orientation column, which is already in degrees, then
        // EXIF on the URI's path as a file, then on API 19 and up EXIF on the file behind the
        // document URI.
        int imgRotation = 0;
        try {
            Cursor cur = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            if (cur != null) {
                // Only exactly one row is trusted. Zero or several rows leave the rotation at 0
                // and pass on to the EXIF steps.
                if (cur.getCount() == 1) {
                    cur.moveToFirst();
                    imgRotation = cur.getInt(0);
                }
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (imgRotation == 0) {
            // if content is a file
            try {
                // Both EXIF reads share this try block. If opening uri.getPath() throws, the
                // document path lookup is skipped too and the rotation stays 0.
                ExifInterface exif = new ExifInterface(uri.getPath());
                int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

                int degrees = 0;

                if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                    degrees = 90;
                } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                    degrees = 180;
                } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                    degrees = 270;
                }


                imgRotation = degrees;

                if (imgRotation == 0 ) {
                    // otherwise look up the file path of the document uri (api >= 19)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                        // getFilePathFromUri throws for URIs that are not documents, and the catch
                        // below turns that into no rotation.
                        String filePath = getFilePathFromUri(context, uri);
                        ExifInterface exif0 = new ExifInterface(filePath);
                        int rotation0 = exif0.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

                        int degrees0 = 0;

                        if (rotation0 == ExifInterface.ORIENTATION_ROTATE_90) {
                            degrees0 = 90;
                        } else if (rotation0 == ExifInterface.ORIENTATION_ROTATE_180) {
                            degrees0 = 180;
                        } else if (rotation0 == ExifInterface.ORIENTATION_ROTATE_270) {
                            degrees0 = 270;
                        }


                        imgRotation = degrees0;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }



        try {

            // The whole stream is buffered in memory, 64K at a time, because decodeScaledOriented
            // needs the full byte array for both of its passes.
            int bytesRead = 0,
                    chunkSize = 1024 * 64;          // Read in chunks of 64K

            InputStream is = context.getContentResolver().openInputStream(uri);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[chunkSize];

            while((bytesRead = is.read(buf)) != -1) baos.write(buf, 0, bytesRead);
            byte[] imageData = baos.toByteArray();


            baos.close();
            is.close();

            // Rotation 0 is passed so decodeScaledOriented does not rotate. The angle found above
            // is already in degrees and is applied below instead.
            Bitmap bitmap = decodeScaledOriented(imageData, w, h, 0);
            if (bitmap == null) {
                return null;
            }

            if (imgRotation != 0) {

                Matrix mtx = new Matrix();
                mtx.postRotate(imgRotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);

            }

            ByteArrayOutputStream compressedImageData = new ByteArrayOutputStream();
            // The output is always PNG whatever the input format was, so a downsampled JPEG can
            // come back larger in bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, compressedImageData);
            return compressedImageData.toByteArray();


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Decodes the image behind uri into a 100 pixel circle. If the stream opens but does not
     * decode, circularAvatar substitutes the default circle. null is returned only when no stream
     * is available or an exception occurs. The finally block closes the stream on every path.
     */
    private static Bitmap loadBitmapFromUri(final Context context, Uri uri) {

        Bitmap bitmap;
        InputStream stream = null;

        try {

            stream = context.getContentResolver().openInputStream(uri);
            if (stream == null) {
                return null;
            }
            bitmap = circularAvatar(context, BitmapFactory.decodeStream(stream), 100);
            return bitmap;

        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Without locale, the exchange icon is drawn at the centre and the item avatar becomes the
     * corner badge. With a path, the file is decoded as is and may be null.
     */
    private static Bitmap buildItemAvatar(Context context, RosterItem item) {

        Bitmap bitmap;

        if (item.locale == null) {
            // decodeBase64Avatar never returns null, so the badge always has an image, falling
            // back to the default circle.
            Bitmap avatar = AvatarImages.decodeBase64Avatar(context, item.avatarPath);

            int icon = R.string.fa_exchange;

            IconDrawable.Builder builder = new IconDrawable.Builder(context, icon);
            builder.color = ContextCompat.getColor(context, R.color.white);
            bitmap = AvatarImages.drawableToBitmap(builder.build());

            // The white exchange glyph is the centred second argument, and the item's avatar is
            // the third, which badgeAvatar puts in the corner.
            bitmap = badgeAvatar(context, bitmap, avatar);
        } else {
            bitmap = BitmapFactory.decodeFile(item.locale);
        }

        return bitmap;
    }

    /**
     * status carries profileAvatar only while the group is online and is null otherwise. Returns
     * null when no participant avatars exist.
     */
    private static Bitmap groupAvatarById(Context context, String id) {

        RosterStore store = Database.getRosterStore(context);
        List<String> avatars = store.getParticipantAvatars(id);

        Bitmap bitmap = null;

        // An empty participant list returns null here rather than the default circle. Callers of
        // getAvatarForItem can therefore receive null for such items.
        if(avatars.size() > 0) {
            String status = GammaApplication.getPreferences(context).profileAvatar;
            RosterStore store1 = Database.getRosterStore(context);
            boolean isOnline = store1.isOnline(id);
            if (!isOnline) {
                status = null;
            }

            bitmap = createGroupAvatar(context, avatars,  status);
        }

        return bitmap;
    }

    /**
     * Unlike groupAvatarById, this path passes profileAvatar to createGroupAvatar without any
     * online check. An empty avatar list returns null.
     */
    private static Bitmap groupAvatarFromRoster(Context context, String id) {

        RosterStore store = Database.getRosterStore(context);
        List<String> avatars = store.getGroupAvatars(id);

        if (avatars.size() > 0) {
            return createGroupAvatar(context, avatars, GammaApplication.getPreferences(context).profileAvatar);
        } else {
            return null;
        }
    }


    /**
     * Draws one 50 pixel circular slot on a shared canvas at x 0 and y top, so callers use 0 for
     * the upper slot and 50 for the lower. A null path or an undecodable file falls back to
     * no_avatar.
     */
    private static void drawAvatarPart(final Context context, Canvas canvas, String avatarPath, int top) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xff424242);

        Bitmap bmp = null;
        if (avatarPath != null) {
            bmp = BitmapFactory.decodeFile(avatarPath);
        }
        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_avatar);
        }

        bmp = Bitmap.createScaledBitmap(bmp, 50, 50, false);

        Rect rectOld = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        RectF rectNew = new RectF(0, top, 50, top + 50);
        float roundPx = 50;
        // The grey circle is drawn on the shared canvas first. SRC_IN then keeps the scaled image
        // only inside it, leaving other slots untouched.
        canvas.drawRoundRect(rectNew, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, rectOld, rectNew, paint);
    }

    /**
     * Maps a MediaStore document URI to its file path. It queries the DATA column for the id after
     * the colon, so "image:1234" looks up _ID 1234. It falls back to uri.getPath() when no row
     * matches or the query fails. getDocumentId and an id without a colon throw before the try
     * block, so those exceptions reach the caller.
     */
    @TargetApi(19)
    private static String getFilePathFromUri(final Context context, Uri uri) {

        String wholeID = DocumentsContract.getDocumentId(uri);

        String filePath = uri.getPath();

        // Split at colon, use second item in the array
        String id = wholeID.split(":")[1];

        String[] column = { MediaStore.Images.Media.DATA };

        // where id is equal to
        String sel = MediaStore.Images.Media._ID + "=?";

        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{ id }, null);

            int columnIndex = cursor.getColumnIndex(column[0]);

            // An empty result keeps the fallback value set from uri.getPath() above.
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return filePath;

    }
}
