/*
 * Reads, writes and deletes files for the app. Avatars and timestamped blobs go to the
 * app-specific external files directory, temporary files go to the default temp directory, and
 * text or bytes are read back by path. The public save methods first check that external storage
 * is mounted, then reach writeBytes, which opens and closes the stream. Failures are mostly
 * swallowed, so callers learn of them only through a null Uri, a null File or a false result.
 */
package com.sylerel.gamma.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.sylerel.gamma.data.model.MessageItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

public final class FileUtils
{

    /**
     * Returns a file Uri for the stored avatar, or null when external storage is not mounted or
     * any step fails. The name is accountName followed by "account_avatar" with no separator, so
     * account "bob" is stored as "bobaccount_avatar", and a new avatar replaces that account's
     * earlier one.
     */
    public static Uri saveAvatar(Context context, String accountName, byte[] avatar)
    {
        String extStorageState = Environment.getExternalStorageState();

        if(extStorageState.equals(Environment.MEDIA_MOUNTED))
        {
            try
            {
                File dir = context.getExternalFilesDir(null);
                File file = writeFileIn(dir, accountName + "account_avatar", avatar);
                if(file != null)
                {
                    return Uri.fromFile(file);
                }
            }
            catch(Exception ignore) {
            }
        }

        return null;
	}

    public static Uri saveTimestampedFile(Context context, byte[] body)
    {
        String extStorageState = Environment.getExternalStorageState();

        if(extStorageState.equals(Environment.MEDIA_MOUNTED))
        {
            try
            {
                File dir = context.getExternalFilesDir(null);

                // The name is the current time in milliseconds, so two calls in the same
                // millisecond write to the same file and the later one overwrites it.
                String name = String.valueOf(new Date().getTime());
                File file = new File(dir, name);
                file = writeBytes(file, body);
                if(file != null)
                {
                    return Uri.fromFile(file);
                }
            }
            catch(Exception ignore) {
            }
        }

        return null;
    }

    public static File writeFileIn(File destinationFolder, String destinationName, byte[] contents)
    {
        File file = new File(destinationFolder, destinationName);
        // Any old file is deleted first; if that fails it is only logged, and writeBytes still
        // tries to overwrite it.
        deleteFileQuietly(file);
        return writeBytes(file, contents);
	}

    /**
     * Returns the same File after a complete write, or null if opening or writing throws; the
     * stream is closed in finally either way.
     */
    private static File writeBytes(File file, byte[] bytes)
    {
        FileOutputStream output = null;

        try
        {
            output = new FileOutputStream(file);
            output.write(bytes);
            return file;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if ( output != null )
                    output.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static File createTempFile( String postfix, byte[] body, String type )
    {
        String prefix = "tmp_file_";
        File newFile = null;

        try
        {
            // The fixed prefix keeps the name at the three or more characters File.createTempFile
            // requires, the null directory selects the default temp directory, and type becomes
            // the suffix.
            newFile = File.createTempFile(prefix + postfix, type, null);
            try (FileOutputStream outputStream = new FileOutputStream(newFile))
            {
                outputStream.write(body);
                outputStream.flush();
            }

        } catch (IOException e)
        {
            // After an IOException the result is null if creation failed, or the created file with
            // whatever was written if writing failed.
            Log.e("gamma.IOHelper", "createTmpFile error for " + e.toString());
        }
        return newFile;
    }

    /**
     * Maps contentType to an extension by prefix, e.g. "image/png" gives ".jpg"; any other type
     * gives null, and contentType must not be null.
     */
    public static String getExtensionFor(MessageItem msg)
    {
        String extension = null;
        if(msg.contentType.startsWith("image/"))
        {
           extension = ".jpg";
        }
        else if(msg.contentType.startsWith("audio/"))
        {
           extension = ".aac";
        }
        else if(msg.contentType.startsWith("soprano/ghtml"))
        {
           extension = ".txt";
        }
        return extension;
    }

    /**
     * Returns true when the file is absent or was deleted, and false only when it existed and
     * delete failed.
     */
    private static boolean deleteFileQuietly(File file)
    {
        if(file.exists() && !file.delete())
        {
            Log.e("gamma.IOHelper", "Unable to delete file.");
            return false;
        }

        return true;
    }

    public static byte[] readBytes(String filePath)
    {
        FileInputStream inputStream = null;
        byte[] bytes;
        try
        {
            File file = new File(filePath);
            inputStream = new FileInputStream(file);
            bytes = new byte[(int)file.length()];

            inputStream.read(bytes,0,bytes.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            try
            {
                if ( inputStream != null )
                    inputStream.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return bytes;
    }

    public static boolean isRegularFile(String filePath)
    {
        File file = new File(filePath);
        return file.exists() && file.isFile();
    }

    public static String readText(String filePath)
    {
        // Lines are appended without their separators, so a file holding "a\nb" returns "ab"; on a
        // read error the text gathered so far, possibly empty, is returned.
        StringBuffer out = new StringBuffer("");
        String line;
        BufferedReader in = null;
        try
        {
            in = new BufferedReader(new FileReader(filePath));
            while ((line = in.readLine()) != null)
                out.append(line);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if ( in != null )
                    in.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return out.toString();
    }

    public static boolean deleteFile(String filePath)
    {
        File file = new File(filePath);
        return deleteFileQuietly(file);
    }
}
