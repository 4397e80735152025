/*
 * Measures how long file create, open and delete take on Android, comparing Storage Access
 * Framework document calls with plain path calls made from a native library. One click listener
 * sends each button to a Java method, which times its work with the wall clock and shows the
 * milliseconds in the result view. The SAF path needs a directory tree picked by the user, which
 * is persisted and restored across launches. The create methods store a target in fields that the
 * open and delete methods read, so a create must run before its matching open or delete.
 */
package com.example.jnitest;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Implements the permission result callback so the runtime storage permission request made below
 * Android 11 is answered in onRequestPermissionsResult.
 */
public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Tree URI picked through the system document picker, restored from shared preferences in
     * onCreate; createFile refuses to run while it is null.
     */
    private Uri safUri;
    /**
     * Set by createFile and read by openFile and removeFile.
     */
    private Uri fileUri;
    /**
     * Set only by createNativeFile; openNativeFile and deleteNativeFile reuse it, so it stays null
     * until the first native create.
     */
    private String nativeFilePath;
    private TextView resultView;

    /**
     * Set in onCreate and consumed once in onResume, so the permission dialog is raised from a
     * resumed activity.
     */
    private boolean requestPermissions;
    private String[] permissions;
    private List<String> permissionsNeeded;
    /**
     * Assigned only below Android 11; getSafDir depends on it there.
     */
    private File downloadsDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Load the library
        System.loadLibrary("jniTest");
        resultView = findViewById(R.id.result);
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.permissions_saf:
                        requestSAFPermissions();
                        break;
                    case R.id.create_file:
                        createFile();
                        break;
                    case R.id.open_file:
                        openFile();
                        break;
                    case R.id.delete_file:
                        removeFile();
                        break;
                    case R.id.permissions_all_files:
                        requestAllFilesPermissions();
                        break;
                    case R.id.create_native_file:
                        createNativeFile();
                        break;
                    case R.id.open_native_file:
                        openNativeFile();
                        break;
                    case R.id.delete_native_file:
                        deleteNativeFile();
                        break;
                }
            }
        };
        findViewById(R.id.permissions_saf).setOnClickListener(onClick);
        findViewById(R.id.create_file).setOnClickListener(onClick);
        findViewById(R.id.open_file).setOnClickListener(onClick);
        findViewById(R.id.delete_file).setOnClickListener(onClick);
        findViewById(R.id.permissions_all_files).setOnClickListener(onClick);
        findViewById(R.id.create_native_file).setOnClickListener(onClick);
        findViewById(R.id.open_native_file).setOnClickListener(onClick);
        findViewById(R.id.delete_native_file).setOnClickListener(onClick);
        // Restore SAF URI
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty default means no tree was ever saved.
        String uriString = preference.getString("safUri", "");
        if (!uriString.equalsIgnoreCase("")) {
            safUri = Uri.parse(uriString);
        }

        // Below Android 11 the all-files panel is hidden, the test directory lives under public
        // Downloads, and write access comes from the runtime permission; from Android 11 on, the
        // settings route is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            findViewById(R.id.allfiles_panel).setVisibility(View.GONE);
            downloadsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "saftest");
            permissions = new String[1];
            permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            permissionsNeeded = checkPermissions();
            // If something is missing the request waits for onResume; if everything is granted the
            // directory can be made at once.
            if (permissionsNeeded.size() > 0) {
                requestPermissions = true;
            } else {
                downloadsDir.mkdirs();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared after one request so that resuming again after the dialog closes
        // does not ask a second time.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.R) && requestPermissions) {
            requestMissingPermissions();
            requestPermissions = false;
        }
    }

    /**
     * Returns the entries of permissions that are not granted yet; an empty list means nothing
     * needs requesting.
     */
    private List<String> checkPermissions() {
        // Collect the permissions that are not granted yet
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : permissions) {
            int result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        return listPermissionsNeeded;
    }

    protected void requestMissingPermissions() {
        // Request code 100 is the value onRequestPermissionsResult checks.
        ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!downloadsDir.exists()) {
                    if (!downloadsDir.mkdirs()) {
                        Toast.makeText(this, "Failed to create safdir in downloads",
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // permission denied
                Toast.makeText(this, "Requested permission was not granted", Toast.LENGTH_LONG).show();
                // Denial closes the activity, since the native tests below Android 11 need write
                // access to Downloads.
                finish();
            }
        }
    }

    /**
     * Returns a directory path ending in a slash, because callers append a file name directly.
     */
    private String getSafDir() {
        String safDir;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            safDir = downloadsDir.getAbsolutePath() + "/";
        } else {
            // Fixed path on primary shared storage; onActivityResult creates it when the user
            // comes back from app settings.
            safDir = "/storage/emulated/0/saftest/";
        }
        return safDir;
    }

    private void createNativeFile() {
        // The name carries a random number from 0 to 999, e.g. 42 gives README42.TXT, so two
        // creates can pick the same name.
        nativeFilePath = getSafDir() + "README" + (new Random().nextInt(1000)) + ".TXT";
        // Only the native call lies between the two clock reads.
        long t1 = System.currentTimeMillis();
        nativeCreateFile(nativeFilePath);
        long t2 = System.currentTimeMillis();
        resultView.setText("Native CreateFile Time: " + (t2 - t1) + "ms");
    }

    private void openNativeFile() {
        long t1 = System.currentTimeMillis();
        // Uses the path from the last createNativeFile, so that must have run first.
        nativeOpenFile(nativeFilePath);
        long t2 = System.currentTimeMillis();
        resultView.setText("Native OpenFile Time: " + (t2 - t1) + "ms");
    }

    private void deleteNativeFile() {
        long t1 = System.currentTimeMillis();
        nativeDeleteFile(nativeFilePath);
        long t2 = System.currentTimeMillis();
        resultView.setText("Native DeleteFile Time: " + (t2 - t1) + "ms");
    }

    void requestAllFilesPermissions() {
        // Opens this app's details screen in system settings so the user can grant file access by
        // hand; request code 2 leads to directory creation in onActivityResult.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts(
                "package", getPackageName(), null));
        startActivityForResult(intent, 2);
    }

    void requestSAFPermissions() {
        // Request code 1 marks the picker result handled in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, 1);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 1) {
            // Use the returned uri.
            if (resultCode == Activity.RESULT_OK) {
                Uri treeUri = resultData.getData();
                if (treeUri == null) {
                    return;
                }
                // Release old permission if any
                int modeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                List<UriPermission> uris = getContentResolver().getPersistedUriPermissions();
                if ((uris != null) && (uris.size() > 0)) {
                    // Releases every persisted grant except the tree just picked, so the app keeps
                    // access to the chosen tree alone.
                    for (UriPermission u : uris) {
                        if (!u.getUri().equals(treeUri)) {
                            getContentResolver().releasePersistableUriPermission(u.getUri(), modeFlags);
                        }
                    }
                }
                safUri = treeUri;
                // A persisted grant survives restarts; the URI is also written to preferences so
                // onCreate can restore it.
                getContentResolver().takePersistableUriPermission(treeUri, modeFlags);
                SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = preference.edit();
                editor.putString("safUri", safUri.toString());
                editor.apply();
            }
        } else if (requestCode == 2) {
            // The result code is not checked; mkdirs just returns false if access was still not
            // given.
            new File(getSafDir()).mkdirs();
        }
    }

    private void createFile() {
        if (safUri == null) {
            resultView.setText("Failed to create file");
            return;
        }
        // fromTreeUri resolves the tree URI to the root document URI, which createDocument needs
        // as its parent.
        DocumentFile documentDir = DocumentFile.fromTreeUri(this, safUri);
        Uri parentUri = documentDir.getUri();
        try {
            long t1 = System.currentTimeMillis();
            // The clock reads around this call time only the provider's document creation.
            fileUri = DocumentsContract.createDocument(getContentResolver(), parentUri, "text/plain", "README" +
                    (new Random().nextInt(1000)) + ".TXT");
            long t2 = System.currentTimeMillis();
            if (fileUri == null) {
                resultView.setText("Failed to create file");
            } else {
                resultView.setText("CreateFile Time: " + (t2 - t1) + "ms");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            resultView.setText("Failed to create file");
        }
    }

    private void openFile() {
        if (fileUri == null) {
            resultView.setText("File uri is empty");
            return;
        }
        try {
            long t1 = System.currentTimeMillis();
            ParcelFileDescriptor parcelFileDescriptor =
                    getContentResolver().openFileDescriptor(fileUri, "rw");
            // detachFd hands ownership of the descriptor to this code, so the ParcelFileDescriptor
            // will not close it; the native method is left to write and close it.
            int fd = parcelFileDescriptor.detachFd();
            if (fd == -1) {
                resultView.setText("Failed to open file");
            } else {
                nativeWriteTextAndClose(fd);
                // This time spans both opening the descriptor and the native write.
                long t2 = System.currentTimeMillis();
                resultView.setText("OpenFile Time: " + (t2 - t1) + "ms");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            resultView.setText("Failed to open file");
        }
    }

    private void removeFile() {
        if (fileUri == null) {
            resultView.setText("File uri is empty");
            return;
        }
        try {
            long t1 = System.currentTimeMillis();
            // A false result means the provider did not delete it; elapsed time is shown only on
            // success.
            if (!DocumentsContract.deleteDocument(getContentResolver(), fileUri)) {
                resultView.setText("Failed to delete file");
            } else {
                long t2 = System.currentTimeMillis();
                resultView.setText("DeleteFile Time: " + (t2 - t1) + "ms");
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            resultView.setText("Failed to delete file");
        }
    }

    // Native methods
    public native int nativeCreateFile(String filePath);

    public native int nativeOpenFile(String filePath);

    /**
     * Takes a raw descriptor detached in openFile; its int result is not used by the caller.
     */
    public native int nativeWriteTextAndClose(int fd);

    /**
     * Gets the path built by createNativeFile; the return value is ignored, as with the other
     * native calls.
     */
    public native int nativeDeleteFile(String filePath);
}
