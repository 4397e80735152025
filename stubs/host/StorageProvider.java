/*
 * Backs SAF calls in Robolectric with folders on disk, using absolute paths as document ids.
 */
package host;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for Android's storage documents provider, which serves SAF on a phone and which
 * Robolectric lacks: folders on disk, a document's id being its absolute path. It serves only what
 * the jobs call: tree and child documents, create, open and delete.
 */
public class StorageProvider extends DocumentsProvider {
    /** The tree that the folder picker hands back: the folder last registered. */
    static Uri tree;

    /** Registers the provider with Robolectric and returns dir's tree URI. */
    public static Uri register(File dir) {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.externalstorage.documents";
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(StorageProvider.class).create(info);
        return tree = DocumentsContract.buildTreeDocumentUri(info.authority, dir.getAbsolutePath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        return null;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        return null;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        return null;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        // The mimeType is ignored and an existing name is reused, unlike Android's storage
        // provider, which makes folders for the directory type and picks a unique name.
        File file = new File(parentDocumentId, displayName);
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return file.getPath();
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!new File(documentId).delete()) {
            throw new FileNotFoundException("Missing file for " + documentId);
        }
    }
}
