/*
 * Robolectric tests drive MainActivity through its buttons, using Start.tap to answer any screen a
 * button opens, and check the result text and the files left on disk. SAF tests register
 * StorageProvider over a temporary folder and pick it. Native tests go through the Settings round
 * trip that makes SHARED_DIR, then act on the file whose path the activity keeps in
 * nativeFilePath. setUp records the first missing folder of SHARED_DIR so that tearDown removes
 * only what a test made, and tearDown also restores SDK_INT for the tests that lower it.
 */
package com.example.jnitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import host.Start;
import host.StorageProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the exact text the native open job must write, newline included, and it is compared
     * whole against the file's contents.
     */
    private static final String TEXT = "Text written by jniTest\n";
    /** getSafDir() from Android R on. */
    private static final File SHARED_DIR = new File("/storage/emulated/0/saftest");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /** The topmost folder of SHARED_DIR that a test makes; removed after it. */
    private File made;
    /**
     * Each call to start() replaces this with a freshly set-up activity, so helpers always act on
     * the latest screen.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // The loop walks up from SHARED_DIR while each folder is missing, so made ends as the
        // highest absent one. If SHARED_DIR already exists the loop never runs, made stays null,
        // and tearDown deletes nothing.
        for (File f = SHARED_DIR; !f.exists(); f = f.getParentFile()) {
            made = f;
        }
    }

    @After
    public void tearDown() throws IOException {
        // This undoes the override from startBelowR, because the static field would otherwise stay
        // at Q for the tests that run after it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
        if (made != null && made.exists()) {
            // Reverse path order puts children before their parents, so each folder is already
            // empty when its delete is attempted.
            Files.walk(made.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private boolean tap(int id, String result) {
        // The text must be the job name followed by a timing, such as "CreateFile Time: 12ms". Any
        // other text, such as an error message, gives false.
        return Start.tap(activity, id).matches(result + " Time: \\d+ms");
    }

    /** Starts the screen with a new folder picked; returns the folder. */
    private File startWithPickedFolder() throws IOException {
        // Registering makes this folder the tree that Start.tap hands back when the picker opens.
        File dir = folder.newFolder();
        StorageProvider.register(dir);
        start();
        Start.tap(activity, R.id.permissions_saf);
        return dir;
    }

    /** Starts the screen, makes the shared folder through Settings and a native file in it. */
    private File createNativeFile() {
        start();
        Start.tap(activity, R.id.permissions_all_files);
        assertTrue(tap(R.id.create_native_file, "Native CreateFile"));
        // The activity's private field holds the path that the native create used.
        return new File((String) ReflectionHelpers.getField(activity, "nativeFilePath"));
    }

    @Test
    public void startShowsTheScreenAndLoadsTheLibrary() {
        start();
        for (int id : new int[] {R.id.result, R.id.permissions_saf, R.id.create_file, R.id.open_file,
                R.id.delete_file, R.id.permissions_all_files, R.id.create_native_file,
                R.id.open_native_file, R.id.delete_native_file}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // This calls the native library directly, so it only passes if the library loaded; a null
        // path must give -1.
        assertEquals(-1, activity.nativeDeleteFile(null));
        assertEquals(MainActivity.class.getName(), activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
    }

    @Test
    public void pickedFolderKeepsTheOnlyGrantAndIsRestoredByANewScreen() throws IOException {
        // The first pick is replaced by the second, and only the second tree's grant may remain.
        startWithPickedFolder();
        File dir = folder.newFolder();
        Uri tree = StorageProvider.register(dir);
        Start.tap(activity, R.id.permissions_saf);
        assertEquals(1, activity.getContentResolver().getPersistedUriPermissions().size());
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        // No picker is tapped on the new screen, so it must find the persisted tree by itself, and
        // the create must land in the second folder.
        start();
        assertTrue(tap(R.id.create_file, "CreateFile"));
        assertEquals(1, dir.list().length);
    }

    @Test
    public void safCreateMakesAnEmptyDocument() throws IOException {
        start();
        // Before any folder is picked, the create job fails with this message instead of a timing.
        assertEquals("Failed to create file", Start.tap(activity, R.id.create_file));
        File dir = startWithPickedFolder();
        assertTrue(tap(R.id.create_file, "CreateFile"));
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        // The name must be README, then digits, then .TXT (for example README42.TXT), and the file
        // must hold zero bytes.
        assertTrue(files[0].getName().matches("README\\d+\\.TXT") && files[0].length() == 0);
    }

    @Test
    public void safOpenHasTheNativeCodeWriteIntoTheDocument() throws IOException {
        File dir = startWithPickedFolder();
        Start.tap(activity, R.id.create_file);
        assertTrue(tap(R.id.open_file, "OpenFile"));
        assertEquals(TEXT, Files.readString(dir.listFiles()[0].toPath()));
    }

    @Test
    public void safDeleteRemovesTheDocument() throws IOException {
        File dir = startWithPickedFolder();
        Start.tap(activity, R.id.create_file);
        assertTrue(tap(R.id.delete_file, "DeleteFile"));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void safOpenAndDeleteWithoutDocumentSayTheUriIsEmpty() throws IOException {
        startWithPickedFolder();
        // Without a create the activity holds no document URI, so both jobs report that instead of
        // running.
        assertEquals("File uri is empty", Start.tap(activity, R.id.open_file));
        assertEquals("File uri is empty", Start.tap(activity, R.id.delete_file));
    }

    @Test
    public void returnFromSettingsMakesTheSharedFolder() {
        start();
        Start.tap(activity, R.id.permissions_all_files);
        // Start.tap answers the Settings screen with a cancelled result, and the folder must exist
        // after the activity handles that return.
        assertTrue(SHARED_DIR.isDirectory());
    }

    @Test
    public void nativeCreateMakesAnEmptyFileInTheSharedFolder() {
        File file = createNativeFile();
        // The file must sit directly in SHARED_DIR and not in a subfolder.
        assertEquals(new File(SHARED_DIR, file.getName()), file);
        assertTrue(file.isFile() && file.length() == 0);
    }

    @Test
    public void nativeOpenWritesTheText() throws IOException {
        File file = createNativeFile();
        assertTrue(tap(R.id.open_native_file, "Native OpenFile"));
        assertEquals(TEXT, Files.readString(file.toPath()));
    }

    @Test
    public void nativeDeleteRemovesTheFile() {
        File file = createNativeFile();
        assertTrue(tap(R.id.delete_native_file, "Native DeleteFile"));
        assertFalse(file.exists());
        // Once the file is deleted, a native open of the same path gives -1.
        assertEquals(-1, activity.nativeOpenFile(file.getPath()));
    }

    @Test
    public void nativeJobsBeforeACreateDoNotCrash() {
        // No create has run, so no native path is set, yet both jobs must still report their
        // normal result text.
        start();
        assertTrue(tap(R.id.open_native_file, "Native OpenFile"));
        assertTrue(tap(R.id.delete_native_file, "Native DeleteFile"));
    }

    /** Starts the screen below Android R and returns its storage permission request. */
    private PermissionsRequest startBelowR() {
        // Faking Q makes the activity take the runtime permission path and hide the all-files
        // panel; tearDown restores the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.allfiles_panel).getVisibility());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The activity must ask with code 100, the same code the tests hand back to
        // onRequestPermissionsResult.
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        return request;
    }

    @Test
    public void belowRGrantedStorageMakesTheDownloadsFolderForTheNativeFiles() {
        PermissionsRequest request = startBelowR();
        // This delivers the grant straight to the activity, as the system would after the user
        // allows it.
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "saftest");
        assertTrue(dir.isDirectory());
        Start.tap(activity, R.id.create_native_file);
        // Below R the native file goes into this Downloads subfolder rather than SHARED_DIR, and
        // the folder's first entry must be a regular file.
        assertTrue(new File(dir, dir.list()[0]).isFile());
    }

    @Test
    public void belowRRefusedStorageClosesTheScreen() {
        PermissionsRequest request = startBelowR();
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Requested permission was not granted", ShadowToast.getTextOfLatestToast());
        // A refusal shows this toast and then finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
