/*
 * Serves read-only file descriptors to callers of this ContentProvider, picking a source by URI
 * prefix. The sources are an app asset, a string resource looked up by name, a string resource
 * looked up by numeric id, an HTTP resource fetched relative to the web view's base URL, and
 * otherwise a path on the local file system. Every source except the plain file is first copied
 * into a temporary file by inputStreamToParcelFileDescriptor, and that file's descriptor is
 * returned. Failures inside the branches are logged and yield null. Only openFile is supported;
 * the query, type and data-change operations all throw.
 */
package com.telvovia.stbemu.web;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.telvovia.stbemu.libcommon.CommonUtils;
import com.telvovia.stbemu.logger.AbstractLogger;
import com.lannoren.BuildConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

public class LocalFileContentProvider extends ContentProvider {
    protected static final AbstractLogger logger = AbstractLogger.createLogger(LocalFileContentProvider.class.getSimpleName());
    public final static String PREFIX = BuildConfig.APPLICATION_ID;
    public final static String CONTENT_PREFIX = "content://";
    public final static String LOCAL_FILE_URL = CONTENT_PREFIX + PREFIX + ".localfile";
    public final static String LOCAL_ASSET = CONTENT_PREFIX + PREFIX + ".asset";
    public final static String LOCAL_HTTP_URL = CONTENT_PREFIX + PREFIX + ".localhttp";
    public final static String LOCAL_STRING = CONTENT_PREFIX + PREFIX + ".string";
    public final static String LOCAL_RAW = CONTENT_PREFIX + PREFIX + ".raw";
    public final static String LOCAL_ASSET_URL = "file:///inner_asset/";
    public final static String LOCAL_ANDROID_ASSET = "file:///android_asset/";

    @Override
    public boolean onCreate() {
        // No setup is needed; each request is handled on demand in openFile.
        return true;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        logger.debug("fetching: " + uri);
        ParcelFileDescriptor parcelFileDescriptor = null;

        String path = uri.getPath();

        String uriString = uri.toString();

        if (uriString.startsWith(LOCAL_ASSET_URL)){
            Context context = getContext();
            // The asset name is everything after the inner asset prefix, so that prefix followed
            // by css/main.css opens asset css/main.css.
            String filename = uriString.replace(LOCAL_ASSET_URL, "");

            logger.debug("Opening asset:" + filename);
            InputStream is = null;

            try {
                is = context.getResources().getAssets().open(filename);
                parcelFileDescriptor = inputStreamToParcelFileDescriptor(is, LOCAL_ASSET.replace(CONTENT_PREFIX, ""));
            } catch (MalformedURLException e) {
                logger.error(e.toString());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else if (uriString.startsWith(LOCAL_STRING)){
            Context context = getContext();
            // The text after the authority and slash is a string resource name, resolved to an id
            // in this app's package; getIdentifier yields 0 when no such name exists.
            String resStr = uriString.replace(LOCAL_STRING+"/", "");
            int resId = context.getResources().getIdentifier(resStr, "string", context.getPackageName());

            logger.debug("Opening RAW string: " + resId + " -> " + resStr);

            String resource = context.getResources().getString(resId);

            // getBytes uses the platform default charset, so the served bytes follow that
            // encoding.
            InputStream targetStream = new ByteArrayInputStream(resource.getBytes());
            try {
                parcelFileDescriptor = inputStreamToParcelFileDescriptor(targetStream, LOCAL_STRING.replace(CONTENT_PREFIX, ""));
            } catch (MalformedURLException | FileNotFoundException e){
                e.printStackTrace();
            }catch (NumberFormatException nfe){
                logger.error("Invalid ID in resource: " + uriString);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if (uriString.startsWith(LOCAL_RAW)){
            Context context = getContext();

            // Here the remainder must be a decimal resource id; Integer.parseInt runs outside the
            // try, so a non-numeric tail throws out of openFile.
            String resIdString = uriString.replace(LOCAL_RAW+"/", "");
            int resId = Integer.parseInt(resIdString);
            // The entry name only feeds the log line; an unknown id throws
            // Resources.NotFoundException here, before the try is reached.
            String resStr = context.getResources().getResourceEntryName(resId);

            logger.debug("Opening RAW resource: " + resId + " -> " + resStr);

            InputStream targetStream = null;
            try {
                String resource = context.getResources().getString(resId);

                // A NUL character is appended, so the served content is one byte longer than the
                // string's encoded bytes.
                targetStream = new ByteArrayInputStream((resource + "\0").getBytes());

                parcelFileDescriptor = inputStreamToParcelFileDescriptor(targetStream, LOCAL_RAW.replace(CONTENT_PREFIX, ""));
            } catch (MalformedURLException e){
                e.printStackTrace();
            } catch (FileNotFoundException e){
                e.printStackTrace();
            } catch (Resources.NotFoundException e){
                e.printStackTrace();
            } finally {
                if (targetStream != null) {
                    try {
                        targetStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else if (uriString.startsWith(LOCAL_HTTP_URL)){
            URL url;
            BufferedInputStream bufferedInputStream = null;
            // The URI path is appended directly to the base URL with no separator added, so the
            // path's own leading slash supplies it.
            String filePath = CommonUtils.getWebView().baseURL;
            filePath += path;

            logger.debug("filePath: " + filePath);
            try {
                url = new URL(filePath);

                URLConnection connection = null;
                try {
                    connection = url.openConnection();
                    bufferedInputStream = new BufferedInputStream(connection.getInputStream());
                    // The whole response body is copied to a temp file before returning, so the
                    // caller reads a local copy rather than the live connection.
                    parcelFileDescriptor = inputStreamToParcelFileDescriptor(bufferedInputStream, LOCAL_HTTP_URL.replace(CONTENT_PREFIX, ""));
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (bufferedInputStream != null){
                        try {
                            bufferedInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (MalformedURLException e){
                e.printStackTrace();
            }
        }else {
            // Any other URI is treated as a plain file whose path is the URI path; a missing file
            // is logged and null is returned.
            File file = new File(path);
            logger.debug("Opening local file:" + file.toString());

            try {
                parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (FileNotFoundException e) {
                logger.error(e.toString());
            }
        }

        return parcelFileDescriptor;
    }

    @Nullable
    public ParcelFileDescriptor inputStreamToParcelFileDescriptor(InputStream inputStream, String prefix) throws MalformedURLException, FileNotFoundException {
        FileOutputStream fos = null;
        ParcelFileDescriptor parcelFileDescriptor = null;

        try {
            logger.debug("prefix: " + prefix);
            File tempFile = File.createTempFile(prefix, null);
            fos = new FileOutputStream(tempFile);
            IOUtils.copy(inputStream, fos);
            parcelFileDescriptor = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY);
            // The open descriptor keeps the data readable after the name is gone.
            tempFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return parcelFileDescriptor;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, @Nullable String[] strings, @Nullable String s, @Nullable String[] strings1, @Nullable String s1) {
        throw new UnsupportedOperationException("query Not supported by this provider");
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("getType Not supported by this provider");
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, @Nullable ContentValues contentValues) {
        throw new UnsupportedOperationException("insert Not supported by this provider");
    }

    @Override
    public int delete(Uri uri, @Nullable String s, @Nullable String[] strings) {
        throw new UnsupportedOperationException("delete Not supported by this provider");
    }

    @Override
    public int update(Uri uri, @Nullable ContentValues contentValues, @Nullable String s, @Nullable String[] strings) {
        throw new UnsupportedOperationException("update Not supported by this provider");
    }
}
