package com.ellarex.androidapp.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileUtils {
  private FileUtils() {
  }

  public static String getRNExtractOrDownloadDirPath(Context context, int version) {
    return new File(context.getFilesDir(), "react" + File.separator + version).getAbsolutePath();
  }

  public static File getApkFile(Context context, int version) {
    return new File(context.getFilesDir(), "apk" + File.separator + version + ".apk");
  }

  /** Deletes the downloaded APKs whose version the installed app has reached. */
  public static void removeInstalledApkFiles(Context context) {
    File[] files = new File(context.getFilesDir(), "apk").listFiles();
    if (files == null) return;
    int installed = Util.getVersionCode(context);
    for (File file : files) {
      String name = file.getName().replace(".apk", "");
      if (name.matches("\\d+") && Integer.parseInt(name) <= installed) file.delete();
    }
  }

  /** Downloads url into target, telling the messenger the percentage (message what); returns its SHA-256. */
  public static String download(String url, File target, Messenger messenger, int what) throws IOException {
    target.getParentFile().mkdirs();
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
      long total = connection.getContentLengthLong();
      long done = 0;
      int lastPercent = -1;
      byte[] buffer = new byte[16384];
      for (int read; (read = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, read);
        done += read;
        int percent = total > 0 ? (int) (done * 100 / total) : 0;
        if (messenger != null && percent != lastPercent) {
          lastPercent = percent;
          Message message = Message.obtain(null, what);
          Bundle data = new Bundle();
          data.putInt("progress", percent);
          message.setData(data);
          try {
            messenger.send(message);
          } catch (RemoteException ignored) {
            messenger = null;
          }
        }
      }
    } finally {
      connection.disconnect();
    }
    return sha256(target);
  }

  /** SHA-256 of the file in hex, or null when it can't be read. */
  public static String sha256(File file) {
    try (InputStream in = new FileInputStream(file)) {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[16384];
      for (int read; (read = in.read(buffer)) > 0; ) digest.update(buffer, 0, read);
      StringBuilder hex = new StringBuilder();
      for (byte b : digest.digest()) hex.append(String.format("%02x", b));
      return hex.toString();
    } catch (IOException | NoSuchAlgorithmException e) {
      return null;
    }
  }

  public static void unzip(File zip, File dir) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
        File file = new File(dir, entry.getName());
        if (entry.isDirectory()) {
          file.mkdirs();
          continue;
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
          byte[] buffer = new byte[16384];
          for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
        }
      }
    }
  }
}
