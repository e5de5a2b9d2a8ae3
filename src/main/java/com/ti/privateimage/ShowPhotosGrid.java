/*
 * Shows one protected folder as a grid of thumbnails. It lets the user bring images and videos in
 * from a system picker, a multi-pick screen or the camera, and lets selected items be deleted or
 * decrypted out to a folder on external storage. Thumbnails are read from a per-folder thumb
 * directory on a background task and pushed into the adapter one at a time. listAppInfo holds one
 * FileInfo per thumbnail file, and tap, delete and move all look it up by grid position. Selection
 * is kept in selectedFiles (positions) and selectedImage (tiles), which RemoveFileTask consumes;
 * CopyFileTask calls copyFile for each incoming file and adds the bitmap it returns as a new tile.
 */
package com.ti.privateimage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.ti.privateimage.gallery.ImageGallery;
import com.ti.privateimage.menu.ActionBar;
import com.ti.privateimage.util.BitmapUtils;
import com.ti.privateimage.util.FileUtil;
import com.ti.privateimage.util.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid taps open a viewer through onItemClick. The View click handler and the ad listener
 * callbacks at the end of the class have empty bodies.
 */
public class ShowPhotosGrid extends ControlActivity implements AdapterView.OnItemClickListener, View.OnClickListener, AdListener {

    /**
     * The adapter's backing list of tiles. It is created by the ImageAdapter constructor, so it
     * stays null until setupViews has run.
     */
    private ArrayList<LoadedImage> photos;
    private GridView sdcardImages;
    /**
     * Grid positions of the selected tiles, kept as boxed Integers so they can be removed by
     * value.
     */
    private ArrayList<Integer> selectedFiles;
    /**
     * Tiles of the current selection. RemoveFileTask reads entry i alongside selectedFiles entry
     * i.
     */
    private ArrayList<LoadedImage> selectedImage;
    private ImageAdapter imageAdapter;
    ImageUtil imageUtil;
    Handler mHandler;
    Bitmap bitmap = null;
    AlertDialog alert;
    /**
     * One entry per thumbnail file, filled by the background load and by copyFile. Taps, the play
     * icon and removal read it by grid position.
     */
    List<FileInfo> listAppInfo;
    /**
     * Folder name taken from the starting intent. It names the subfolder under both the thumb
     * folder and FileUtil.MAINFOLDER.
     */
    String currentFolder;
    /**
     * Screen size in pixels, read once in onCreate and used by setImagewidth and setImageheight to
     * size each tile.
     */
    int screenwidth, screenheight;
    Display d;
    String fileName;
    /**
     * Output file for a camera capture. CameraAction sets it, onActivityResult reads it for
     * request 2, and copyFile hands it to FileUtil.deleteLast.
     */
    File tempfile;
    /**
     * Root folder for thumbnails. Each protected folder has a subfolder of the same name beneath
     * it.
     */
    File thumbDataFolder;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android throws if they are
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.imagegrid);

        // The display's width and height are read through the older Display getters and stored
        // once; a rotation recreates the activity and reads them again.
        d = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenwidth = d.getWidth();
        screenheight = d.getHeight();

        // The ad view gets this activity as its listener, whose callbacks do nothing, and is
        // handed to FolderList for its own setup.
        AdView adView = (AdView) findViewById(R.id.adView);
        adView.setAdListener(this);
        FolderList.setAdView(adView, this);

        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setTitle(getString(R.string.app_name));
        // performAction is overridden here to start the system image picker with request code 101,
        // which onActivityResult matches, rather than starting the intent passed to the
        // constructor.
        ActionBar.Action addAction = new ActionBar.IntentAction(this, createAddIntent(), R.drawable.image_add, 101) {
            @Override
            public void performAction(View view) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 101);
            }
        };
        actionBar.addAction(addAction);

        ActionBar.Action vaddAction = new ActionBar.IntentAction(this, createAddIntent(), R.drawable.video_add, 102) {
            @Override
            public void performAction(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setType("video/*");
                startActivityForResult(intent, 102);

            }
        };
        actionBar.addAction(vaddAction);

        // Unlike the two actions above, the settings action is not overridden and uses the intent
        // given to it.
        ActionBar.Action settingAction = new ActionBar.IntentAction(this, createSettingIntent(), R.drawable.settings, 0);
        actionBar.addAction(settingAction);

        actionBar.addAction(new CameraAction());

        // These lists must exist before loadImages runs, because the background load appends to
        // listAppInfo and selection handlers use the other two.
        selectedFiles = new ArrayList<Integer>();
        listAppInfo = new ArrayList<FileInfo>();
        selectedImage = new ArrayList<LoadedImage>();
        imageUtil = new ImageUtil();

        currentFolder = getIntent().getStringExtra(getString(R.string.folderinfo));
        // Number of items the caller expects in this folder; it defaults to 0 when the extra is
        // absent, which skips the check below.
        int photoCounter = getIntent().getIntExtra(getString(R.string.count), 0);
        thumbDataFolder = FileUtil.getThumbFolder(getApplicationContext());
        //Do a check/repair if thumbnail folder counter do not match
        File thumbTempFolder = new File(thumbDataFolder.getAbsolutePath() + "/" + currentFolder);
        // When the expected count differs from the number of entries in the thumb subfolder,
        // FileUtil.checkForSingleThumb is asked to repair it. If the subfolder is missing,
        // listFiles returns null and the resulting exception is caught and printed.
        if (photoCounter > 0) {
            try {
                if (photoCounter != thumbTempFolder.listFiles().length) {
                    System.out.println("Something wrong in thumbnail scan it " + currentFolder);
                    FileUtil.checkForSingleThumb(this, currentFolder);
                }
            } catch (Exception e) {
                System.out.println("Exception in scan single folder: " + e.toString());
            }
        }

        // setupViews has to come before loadImages, because the adapter it creates also creates
        // the photos list that addImage fills.
        setupViews();

        setProgressBarIndeterminateVisibility(true);
        loadImages();
    }

    /**
     * Returning false keeps Android from showing the options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        return false;
    }

    private Intent createAddIntent() {
        return new Intent(this, ImageGallery.class);
    }

    private Intent createSettingIntent() {
        Intent settingIntent = new Intent(this, SettingPreference.class);
        return settingIntent;
    }

    /**
     * The two import and export entries are matched by title text and the rest by resource id.
     * Delete and unhide need a non-empty selection: they open the dialog and leave checkbox mode,
     * but leave the selection lists filled for the task the dialog starts.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        if (item.getTitle().equals("Export Multiple")) {
            imageAdapter = (ImageAdapter) sdcardImages.getAdapter();
            // Turns on checkbox mode. Rows already on screen get their checkbox shown directly,
            // and rows bound later show it because the adapter flag is set.
            setVisibility(View.VISIBLE);
            imageAdapter.setChecked(true);
            sdcardImages.invalidateViews();
            result = true;
        } else if (item.getTitle().equals("Import Multiple")) {
            startActivityForResult(createAddIntent(), 1);
            result = true;
        } else if (item.getItemId() == R.id.delete_selected) {
            if (!selectedFiles.isEmpty()) {
                createRemoveDialog(false);
                setVisibility(View.GONE);
                imageAdapter.setChecked(false);
                sdcardImages.invalidateViews();
            } else {
                Toast.makeText(this, "No item selected", Toast.LENGTH_SHORT).show();
            }
            result = true;
        } else if (item.getItemId() == R.id.unhide_selected) {
            if (!selectedFiles.isEmpty()) {
                createRemoveDialog(true);
                setVisibility(View.GONE);
                imageAdapter.setChecked(false);
                sdcardImages.invalidateViews();
            } else {
                Toast.makeText(this, "No item selected", Toast.LENGTH_SHORT).show();
            }
            result = true;
        } else {

            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.filecontext, menu);
    }

    /**
     * A long-press menu acts on exactly one tile. The selection is replaced with that position and
     * its tile, checkbox mode is turned off, and the chosen entry opens the move picker or the
     * delete confirmation.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        selectedFiles.clear();
        selectedImage.clear();

        selectedFiles.add(new Integer(info.position));
        selectedImage.add(photos.get(info.position));
        setVisibility(View.GONE);
        imageAdapter.setChecked(false);
        switch (item.getItemId()) {
            case R.id.moveFile:
                createRemoveDialog(true);
                break;
            case R.id.deleteFile:
                createRemoveDialog(false);
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Only child views that currently exist are touched, since getChildCount counts the attached
     * rows. It relies on the item layout being a LinearLayout whose first child is a FrameLayout
     * with the checkbox as its third child.
     */
    private void setVisibility(int visiblity) {
        GridView gridView = sdcardImages;
        int gridCount = gridView.getChildCount();
        for (int i = 0; i < gridCount; i++) {
            LinearLayout gridLayout = (LinearLayout) gridView.getChildAt(i);
            FrameLayout frameLayout = (FrameLayout) gridLayout.getChildAt(0);
            CheckBox cb = (CheckBox) frameLayout.getChildAt(2);
            cb.setVisibility(visiblity);
        }
    }

    /**
     * While checkbox mode is on, back unchecks and hides every attached checkbox, turns the mode
     * off and empties both selection lists instead of closing the screen.
     */
    @Override
    public void onBackPressed() {

        if (((ImageAdapter) sdcardImages.getAdapter()).getChecked()) {
            GridView gridView = sdcardImages;
            int gridCount = gridView.getChildCount();
            for (int i = 0; i < gridCount; i++) {
                LinearLayout gridLayout = (LinearLayout) gridView.getChildAt(i);
                FrameLayout frameLayout = (FrameLayout) gridLayout.getChildAt(0);
                CheckBox cb = (CheckBox) frameLayout.getChildAt(2);
                cb.setChecked(false);
                cb.setVisibility(View.GONE);
            }
            imageAdapter = (ImageAdapter) sdcardImages.getAdapter();
            imageAdapter.setChecked(false);
            sdcardImages.invalidateViews();
            selectedFiles.clear();
            selectedImage.clear();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The dialog is kept in alert so that RemoveFileTask can cancel it once work starts.
     */
    public void createRemoveDialog(final boolean isMove) {

        if (isMove) {
            // For a move, the choices are the names FileUtil.getDir returns for the external
            // storage root, with the first one pre-checked.
            List<String> itemlist = FileUtil.getDir(Environment.getExternalStorageDirectory() + File.separator);
            final CharSequence[] itemchr = new CharSequence[itemlist.size()];
            itemlist.toArray(itemchr);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pick an item");
            builder.setSingleChoiceItems(itemchr, 0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The selected name is passed as the task's only parameter and later joined
                    // onto the external storage root as the destination folder.
                    new RemoveFileTask(isMove).execute(itemchr[item].toString());
                }
            });
            alert = builder.create();
            alert.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Do you want to Delete File");
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    alert.cancel();
                }
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // A delete passes an empty string, because RemoveFileTask reads the folder
                    // parameter only when moving.
                    new RemoveFileTask(isMove).execute("");
                }
            });

            alert = builder.create();
            alert.show();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        GridView gridView = sdcardImages;
        int gridCount = gridView.getChildCount();
        for (int i = 0; i < gridCount; i++) {
            LinearLayout gridLayout = (LinearLayout) gridView.getChildAt(i);
            FrameLayout frameLayout = (FrameLayout) gridLayout.getChildAt(0);
            final ImageView imageView = (ImageView) frameLayout.getChildAt(0);
        }
    }

    /**
     * The adapter starts with checkbox mode off. Registering the grid for a context menu enables
     * the long-press actions handled in onContextItemSelected.
     */
    private void setupViews() {
        sdcardImages = (GridView) findViewById(R.id.sdcard);
        sdcardImages.setOnItemClickListener(this);
        imageAdapter = new ImageAdapter(this, false);
        sdcardImages.setAdapter(imageAdapter);
        registerForContextMenu(sdcardImages);
    }

    private void loadImages() {
        // After a configuration change the previous instance's tiles and file list are reused
        // instead of decoding again. An empty retained array falls back to a fresh load.
        final Object data = getLastNonConfigurationInstance();
        if (data == null) {
            new LoadImagesFromSDCard().execute();
        } else {
            // The retained object is the two-element array built in
            // onRetainNonConfigurationInstance: tiles at index 0 and the FileInfo list at index 1.
            final LoadedImage[] photos = (LoadedImage[]) ((Object[]) data)[0];
            if (photos.length == 0) {
                new LoadImagesFromSDCard().execute();
            } else {
                listAppInfo = (List<FileInfo>) ((Object[]) data)[1];
            }
            // Retained tiles are re-added one by one; an empty array adds nothing after the fresh
            // load has been started.
            for (LoadedImage photo : photos) {
                addImage(photo);
            }
        }
    }

    /**
     * notifyDataSetChanged runs after each tile so the grid grows as tiles arrive. Callers are on
     * the UI thread, either directly or from a task's progress update.
     */
    private void addImage(LoadedImage... value) {
        for (LoadedImage image : value) {
            imageAdapter.addPhoto(image);
            imageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * LoadedImage does not override equals, so ArrayList.remove matches by reference and removes
     * the first occurrence of that exact tile object.
     */
    private void removeImage(LoadedImage... value) {
        for (LoadedImage image : value) {
            imageAdapter.removePhoto(image);
            imageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Every tile of the folder is captured, not only those on screen, together with the file
        // list that taps and deletes read.
        return new Object[] { photos.toArray(new LoadedImage[photos.size()]), listAppInfo };
    }

    /**
     * Adapter over the activity's photos list. checkedView decides whether rows are bound with a
     * visible, working checkbox.
     */
    class ImageAdapter extends BaseAdapter {
        int mGalleryItemBackground;
        private Context mContext;
        private boolean checkedView;

        public ImageAdapter(Context c, boolean imageCheck) {
            mContext = c;
            checkedView = imageCheck;
            // Each new adapter replaces the activity's photos list with an empty one, so tiles
            // added earlier through another adapter are not carried over.
            photos = new ArrayList<LoadedImage>();

            // The first attribute of the Gallery styleable is read into mGalleryItemBackground,
            // with 0 when it is not set. The typed array is recycled straight after, as Android
            // requires.
            TypedArray attr = mContext.obtainStyledAttributes(R.styleable.Gallery);
            mGalleryItemBackground = attr.getResourceId(0, 0);
            attr.recycle();
        }

        public void setChecked(boolean b) {
            checkedView = b;
        }

        public boolean getChecked() {
            return checkedView;
        }

        public void addPhoto(LoadedImage photo) {
            photos.add(photo);
        }

        public void removePhoto(LoadedImage photo) {
            photos.remove(photo);
        }

        public int getCount() {
            return photos.size();
        }

        public LoadedImage getItem(int position) {
            return photos.get(position);
        }

        /**
         * A row's id is just its position, so ids change when earlier tiles are removed.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are reused through convertView. The ViewHolder stored in the view's tag saves
         * looking up the same three children on each bind.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.imagegrid_item, null);
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder(view);
                view.setTag(holder);
            }

            final ImageView mImage = holder.img;
            final CheckBox mCheckBox = holder.cbox;
            final ImageView imgPlay = holder.imgPlay;

            mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mImage.setPadding(8, 8, 8, 8);

            // Each bind makes a new scaled copy of the stored tile at the size from setImagewidth
            // and setImageheight. On a 720x1280 screen that is 720*360/1280 = 202 wide and
            // 1280*128/760 = 215 high.
            mImage.setImageBitmap(Bitmap.createScaledBitmap(photos.get(position).getBitmap(), setImagewidth(), setImageheight(), true));

            FileInfo fileInfo = getImageFile(position);
            // The play icon shows only when the FileInfo at the same position is a video. When the
            // position is past the end of listAppInfo, getImageFile returns null and the tile is
            // treated as an image.
            if (fileInfo != null && fileInfo.getType().equals("Video")) {
                imgPlay.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space in the layout.
                imgPlay.setVisibility(View.INVISIBLE);
            }

            if (checkedView) {

                mCheckBox.setVisibility(View.VISIBLE);
                final CheckBox cbox = holder.cbox;
                final ImageView imageCheck = holder.img;

                // contains autoboxes position to an Integer and compares by equals, so the
                // checkbox state is rebuilt from selectedFiles on every bind.
                if (selectedFiles.contains(position)) {

                    cbox.setChecked(true);
                } else
                    cbox.setChecked(false);

                // Tapping the image and tapping the checkbox both toggle the selection, keeping
                // selectedFiles and selectedImage in step with each other for this position. The
                // checkbox has already flipped itself when its click arrives; the image has not.
                imageCheck.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View arg0) {
                        if (selectedFiles.contains(position)) {
                            // Passing an Integer object makes ArrayList remove by value;
                            // remove(int) would remove the entry at that index.
                            selectedFiles.remove(new Integer(position));
                            cbox.setChecked(false);
                            selectedImage.remove(photos.get(position));
                        } else {
                            selectedFiles.add(new Integer(position));
                            cbox.setChecked(true);
                            selectedImage.add(photos.get(position));
                        }
                    }
                });

                cbox.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View arg0) {
                        // The checkbox's own click has already toggled it, so an unchecked box
                        // whose position is still selected means the user cleared it.
                        if (!cbox.isChecked() && selectedFiles.contains(position)) {
                            selectedFiles.remove(new Integer(position));
                            cbox.setChecked(false);
                            selectedImage.remove(photos.get(position));
                        } else {
                            selectedFiles.add(new Integer(position));
                            cbox.setChecked(true);
                            selectedImage.add(photos.get(position));
                        }
                    }
                });
            } else {
                mCheckBox.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Builds the folder's tiles off the UI thread. Each regular file in the thumb subfolder
     * becomes an Image or Video FileInfo by FileUtil.getType, and any other type is skipped. Each
     * listed file is then decoded, scaled to 70x70 and published as one tile. Any exception ends
     * the whole load and is printed.
     */
    class LoadImagesFromSDCard extends AsyncTask<Object, LoadedImage, Object> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Object doInBackground(Object... arg0) {
            Bitmap bitmap = null;
            Bitmap newBitmap = null;
            Uri uri;

            File thumbFolder = new File(thumbDataFolder.getAbsolutePath() + "/" + currentFolder);
            try {
                if (thumbFolder != null) {
                    // listFiles returns null when the folder is missing; both that and an empty
                    // array add nothing.
                    File[] listOfImages = thumbFolder.listFiles();

                    if (listOfImages != null && listOfImages.length > 0) {
                        for (int i = 0; i < listOfImages.length; i++) {

                            if (listOfImages[i].isFile()) {

                                String type = FileUtil.getType(listOfImages[i].getName());
                                if (type.equals("image"))
                                    listAppInfo.add(new FileInfo("Image", new File(listOfImages[i].getPath())));
                                else if (type.equals("video"))
                                    listAppInfo.add(new FileInfo("Video", new File(listOfImages[i].getPath())));
                            }
                        }
                    }

                    // Decoding follows listAppInfo order. A file that BitmapFactory cannot decode
                    // yields null and no tile, but its FileInfo stays in the list.
                    for (int i = 0; i < listAppInfo.size(); i++) {
                        uri = Uri.fromFile(listAppInfo.get(i).getFile());
                        InputStream in = getContentResolver().openInputStream(uri);
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        if (bitmap != null) {
                            newBitmap = Bitmap.createScaledBitmap(bitmap, 70, 70, true);
                            // Only the 70x70 copy is kept. The full-size bitmap is recycled at
                            // once to free its memory before the next file.
                            bitmap.recycle();
                            if (newBitmap != null)
                                publishProgress(new LoadedImage(newBitmap));
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread, so tiles can be added to the adapter here.
         */
        @Override
        public void onProgressUpdate(LoadedImage... value) {
            addImage(value);
        }

    }

    /**
     * Returns null when position is outside the list; for example, with three entries, position 3
     * gives null.
     */
    private FileInfo getImageFile(int position) {

        if (listAppInfo.size() == 0 || position >= listAppInfo.size()) {
            return null;
        }

        return listAppInfo.get(position);
    }

    /**
     * Holds the bitmap of one grid tile. It has no equals, so list lookups and removals match the
     * exact object.
     */
    private static class LoadedImage {
        Bitmap mBitmap;

        LoadedImage(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }
    }

    /**
     * Builds separate path lists for images and videos, each in listAppInfo order, under
     * FileUtil.MAINFOLDER plus the folder name. The clicked entry is then opened in the matching
     * viewer at its index within that list. With [image a, video b, image c], tapping position 2
     * sends the image list [a, c] with imageId 1.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        List<String> imageFilePath = new ArrayList<String>();
        List<String> videoFilePath = new ArrayList<String>();
        String currentFileName;
        String path = FileUtil.MAINFOLDER + currentFolder;
        for (int i = 0; i < listAppInfo.size(); i++) {
            // Types are stored as "Image" and "Video" but compared here ignoring case against
            // "image" and "video".
            String type = listAppInfo.get(i).getType();
            File file = listAppInfo.get(i).getFile();
            if (type.equalsIgnoreCase("image"))
                imageFilePath.add(path + "/" + file.getName());

            if (type.equalsIgnoreCase("video"))
                videoFilePath.add(path + "/" + file.getName());
        }

        if (listAppInfo.size() > 0) {
            // A tap on a position past the end of listAppInfo opens nothing.
            if (listAppInfo.size() > position) {
                currentFileName = listAppInfo.get(position).getFile().getName();
                if (FileUtil.getType(currentFileName).equalsIgnoreCase("image")) {
                    Intent intent = new Intent(ShowPhotosGrid.this, SingleImageView.class);
                    int currentPosition = getPosition(currentFileName, imageFilePath);
                    intent.putExtra("imageId", currentPosition);
                    intent.putStringArrayListExtra("imageFileNames", (ArrayList<String>) imageFilePath);
                    startActivity(intent);
                } else if (FileUtil.getType(currentFileName).equalsIgnoreCase("video")) {
                    Intent intent = new Intent(ShowPhotosGrid.this, VideoPlayActivity.class);
                    int currentPosition = getPosition(currentFileName, videoFilePath);
                    intent.putExtra("videoId", currentPosition);
                    intent.putStringArrayListExtra("videoFileNames", (ArrayList<String>) videoFilePath);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Compares the name with the text after the last "/" of each path and returns the first
     * matching index. With no match the loop ends at lst.size(), which is returned; a null list
     * returns 0.
     */
    private int getPosition(String fileInfo, List<String> lst) {
        int i = 0;
        if (lst != null) {
            for (i = 0; i < lst.size(); i++) {
                Log.d("Show", "File Info " + fileInfo + "List " + lst.get(i).substring(lst.get(i).lastIndexOf("/") - 1));
                if (fileInfo.equals(lst.get(i).substring(lst.get(i).lastIndexOf("/") + 1))) {
                    Log.e("Show", i + "I");
                    return i;
                }

            }
        }
        return i;
    }

    /**
     * Only results with RESULT_OK are handled. Request 1 is the multi-pick screen, whose intent
     * goes to CopyFileTask as a stream list. Requests 101, 102 and 2 each go through the
     * single-file branch of CopyFileTask using a path put in the "selectedImage" extra.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("Camera", "Request " + requestCode + "Result " + resultCode);
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 1) {
                new CopyFileTask(false).execute(data);
            } else if (requestCode == 101) {
                Uri selectedImage = data.getData();
                Log.i("ImageVault", selectedImage.toString());
                // The picked content URI is resolved to a file path first. The task is then
                // started with isCamera true, so copyFile takes the path from the URI directly
                // instead of resolving it again.
                data.putExtra("selectedImage", ImageUtil.getPath(selectedImage, this));
                new CopyFileTask(true).execute(data);

            } else if (requestCode == 102) {
                Uri selectedImage = data.getData();
                Log.i("ImageVault", selectedImage.toString());
                data.putExtra("selectedImage", ImageUtil.getPath(selectedImage, this));
                new CopyFileTask(true).execute(data);
            } else if (requestCode == 2) {
                Log.e("Camera", "else part");
                String selectedImagePath;
                // A camera that wrote to EXTRA_OUTPUT may return no intent, so an empty one is
                // made to carry the path of tempfile.
                if (data == null) {
                    data = new Intent();
                }

                if (tempfile != null) {
                    selectedImagePath = tempfile.getAbsolutePath();
                    data.putExtra("selectedImage", selectedImagePath);
                    new CopyFileTask(true).execute(data);
                }
            }
        }
    }

    /**
     * Runs on CopyFileTask's background thread. It writes a thumbnail for the source, appends a
     * FileInfo, has FileUtil.encryptFile put the source into the folder, and returns the thumbnail
     * bitmap for a new tile. It returns null when the file is over the size limit or when the
     * encrypted copy does not match.
     */
    public Bitmap copyFile(Uri selectedImageUri, boolean isCamera, CustomTask task) {
        String selectedImagePath;
        File tFile;
        Bitmap newBitmap = null;
        File finalEncyFile = null;
        if (isCamera) {
            // For a file URI the path is read straight from it; other URIs are resolved through
            // ImageUtil.getPath.
            selectedImagePath = selectedImageUri.getPath();
        } else {
            selectedImagePath = ImageUtil.getPath(selectedImageUri, this);
        }
        long sourceFileSize = new File(selectedImagePath).length();
        // The setting is in megabytes with a default of 100, giving 100 * 1024 * 1024 = 104857600
        // bytes.
        long maxSize = SettingPreference.getIntValue(SettingPreference.KEY_MAX_FILE_SIZE, 100, this) * 1024 * 1024;
        Log.d("ShareActivity", "Size of source File:" + sourceFileSize + ", Size in settings: [" + maxSize + "]");
        if (sourceFileSize > maxSize) {
            final String msg = "File [" + selectedImagePath + "] is to large:[" + sourceFileSize / 1024 / 1024 + " MB]";
            final ShowPhotosGrid grid = this;
            // A Toast needs the UI thread, so the message is posted there; returning null means
            // the task adds no tile.
            grid.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(grid, msg, Toast.LENGTH_LONG).show();
                }
            });
            return newBitmap;
        }
        // The thumbnail takes the source file's name without its "$", which is how the thumb folder and the main
        // folder stay matched name for name.
        tFile = new File(thumbDataFolder.getAbsolutePath() + File.separator + currentFolder + "/" + FileUtil.getFileNameWithoutDoller(new File(selectedImagePath).getName()));
        // mkdir creates only the last folder level; it does nothing if the folder already exists.
        File dtFile = new File(FileUtil.MAINFOLDER + "/" + currentFolder);
        dtFile.mkdir();

        File thumbFile = new File(thumbDataFolder.getPath() + File.separator + currentFolder);

        if (!thumbFile.exists()) {
            thumbFile.mkdir();
        }
        String destPath = dtFile.getPath() + File.separator + new File(selectedImagePath).getName();

        // For a video, the system's micro thumbnail is looked up by matching the file's display
        // name in MediaStore. BitmapUtils.createVideoThumb is used when there is no match or no
        // thumbnail. The result is written to tFile as JPEG at quality 100.
        if (BitmapUtils.isVideoFile(selectedImagePath)) {

            String[] proj = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA};
            Cursor cursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Video.Media.DISPLAY_NAME + "=?", new String[] {new File(selectedImagePath).getName()}, null);
            long fileid;
            if (cursor != null && cursor.moveToFirst()) {
                fileid = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                ContentResolver crThumb = getContentResolver();
                newBitmap = MediaStore.Video.Thumbnails.getThumbnail(crThumb, fileid, MediaStore.Video.Thumbnails.MICRO_KIND, null);
                cursor.close();
            }
            if (newBitmap == null) {
                newBitmap = BitmapUtils.createVideoThumb(new File(selectedImagePath));
            }
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(tFile);
                try {
                    newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                } finally {
                    fos.close();
                }
                Log.i("ShowPhotosGrid", "Thumb Name:[" + tFile.getAbsolutePath() + "] Size:" + tFile.length());

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The FileInfo is appended before encryption; the rollback below removes it again from
            // the end of the list.
            listAppInfo.add(new FileInfo("Video", tFile));
        } else {

            // For an image, BitmapUtils.createThumb is given the thumb subfolder and the source. A
            // bundled placeholder picture is used when it returns null.
            newBitmap = BitmapUtils.createThumb(thumbFile, new File(selectedImagePath));

            if (newBitmap == null) {
                newBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_missing_thumbnail_picture);
            }
            listAppInfo.add(new FileInfo("Image", tFile));

        }
        try {
            // encryptFile gets the task so it can report progress. If it throws, finalEncyFile
            // stays null, which leads into the rollback branch.
            finalEncyFile = FileUtil.encryptFile(selectedImagePath, dtFile, task);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After a camera capture or a single pick, an existing tempfile is passed to
        // FileUtil.deleteLast; for a camera capture it is the same file as the source.
        if (isCamera) {
            if (tempfile != null && tempfile.exists()) {
                try {
                    FileUtil.deleteLast(this, tempfile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        File tmp = new File(selectedImagePath);
        // The source is removed only when the encrypted copy has exactly the source's length as
        // measured before the camera's copies were cleared. Otherwise the encrypted copy, this
        // file's thumbnail and its file list entry are removed, and the bitmap is recycled and set
        // to null, so the caller adds no tile.
        if (tmp != null && finalEncyFile != null && finalEncyFile.length() == sourceFileSize) {
            tmp.delete();
        } else {
            Log.e("ShareActivity", "Will not delete file as encry file lenght not match");
            if (finalEncyFile != null) {
                finalEncyFile.delete();
            }
            if (thumbFile != null) {
                tFile.delete();
            }
            // Removes the entry appended above, which is last because nothing else appends to
            // listAppInfo during this call.
            listAppInfo.remove(listAppInfo.size() - 1);
            if (newBitmap != null && !newBitmap.isRecycled()) {
                newBitmap.recycle();
                newBitmap = null;
            }
        }

        return newBitmap;
    }

    /**
     * Scales a 360 pixel width at a 1280 pixel screen width in proportion, using integer division;
     * an 800 pixel wide screen gives 800*360/1280 = 225.
     */
    public int setImagewidth() {
        int width = 360;

        if (screenwidth == 1280)
            width = 360;
        else {
            width = (screenwidth * 360) / 1280;
        }

        return width;
    }

    /**
     * Same rule for height, 128 at 760; a 480 pixel high screen gives 480*128/760 = 80.
     */
    public int setImageheight() {
        int height = 128;

        if (screenheight == 760)
            height = 128;
        else {
            height = (screenheight * 128) / 760;
        }

        return height;
    }

    /**
     * Works through selectedFiles on a background thread. Each selected entry's thumbnail is
     * deleted and its encrypted file is either deleted or, when moving, decrypted into the folder
     * named by params[0]. Its FileInfo and tile are then removed.
     */
    class RemoveFileTask extends CustomTask {
        boolean isMove;
        File finalDecryFile = null;

        public RemoveFileTask(boolean move) {
            super(ShowPhotosGrid.this);
            isMove = move;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // An indeterminate, non-cancelable progress dialog stays up until onPostExecute.
            pd = ProgressDialog.show(ShowPhotosGrid.this, "Working..", "Loading..", true, false);


        }

        protected Void doInBackground(Object... params) {
            super.doInBackground(params);
            for (int i = 0; i < selectedFiles.size(); i++) {
                try {

                    String origFile = FileUtil.MAINFOLDER + currentFolder + "/" + getImageFile(selectedFiles.get(i)).getFile().getName();

                    if (isMove) {
                        finalDecryFile = FileUtil.decryptFile(origFile, new File(Environment.getExternalStorageDirectory() + "/" + params[0]));
                    }

                    File tFile = getImageFile(selectedFiles.get(i)).getFile();
                    tFile.delete();

                    File tmp = new File(origFile + "$");
                    // && binds tighter than ||, so the encrypted file is deleted on a plain
                    // delete, or on a move when the decrypted copy has the same length as the
                    // encrypted file.
                    if (tmp != null && finalDecryFile != null && finalDecryFile.length() == tmp.length() || !isMove) {
                        tmp.delete();
                    } else {
                        Log.e("ShowPhotoGrid", "Will not delete file as Decry file lenght not match");
                    }

                    // listAppInfo is indexed like the adapter's photos list, so each removal here
                    // moves the later selected positions above it down by one.
                    listAppInfo.remove(listAppInfo.get(selectedFiles.get(i)));
                    // Example: with selection [5, 2, 7], removing 5 turns the later 7 into 6 and
                    // leaves 2; removing 2 then turns 6 into 5.
                    for (int j = i + 1; j < selectedFiles.size(); j++) {
                        if (selectedFiles.get(j) > selectedFiles.get(i))
                            selectedFiles.set(j, selectedFiles.get(j) - 1);
                    }
                    // The tile at the same index of selectedImage is passed to pubProgress.
                    // onProgressUpdate below takes value[0] and removes that tile from the grid.
                    pubProgress(selectedImage.get(i));

                    // Cancelling the dialog closes it; later iterations repeat the call.
                    alert.cancel();

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
            // Both selection lists are emptied once every entry has been tried, including those
            // that threw.
            selectedFiles.clear();
            selectedImage.clear();
            return null;
        }

        @Override
        public void onProgressUpdate(Object... value) {
            super.onProgressUpdate(value);
            if (value != null && value[0] != null) {
                removeImage((LoadedImage) value[0]);
                imageAdapter.notifyDataSetChanged();
            }
        }

        /**
         * After the dialog closes, FileUtil.rescanSdcard is asked to update the media index, with
         * any failure printed.
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (pd != null) {
                pd.cancel();
                pd = null;
            }
            try {
                FileUtil.rescanSdcard(ShowPhotosGrid.this);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Caches the three child views of one grid row, looked up by id once per row view.
     */
    static class ViewHolder {
        final ImageView img;
        final CheckBox cbox;
        final ImageView imgPlay;

        ViewHolder(View v) {
            img = (ImageView) v.findViewById(R.id.ivIcon);
            cbox = (CheckBox) v.findViewById(R.id.checkBox);
            imgPlay = (ImageView) v.findViewById(R.id.ivPlay);
        }
    }

    private class CameraAction extends ActionBar.AbstractAction {
        public CameraAction() {
            super(R.drawable.photo);
        }

        @Override
        public void performAction(View view) {
            // The capture is written to a new file in the external storage root, named from the
            // current time in milliseconds plus ".jpg$". The same File object is read back when
            // request 2 returns.
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

            fileName = System.currentTimeMillis() + ".jpg$";

            tempfile = new File(Environment.getExternalStorageDirectory(), fileName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempfile));
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Pairs a thumbnail file with its type, "Image" or "Video", as set by the load task and by
     * copyFile.
     */
    private class FileInfo {
        File file;
        String type;

        public FileInfo(String type, File file) {
            this.type = type;
            this.file = file;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }
    }

    /**
     * Copies incoming files into the folder with a horizontal progress dialog. With isCamera false
     * it reads a list of URIs from EXTRA_STREAM; with isCamera true it reads one path from the
     * "selectedImage" extra.
     */
    class CopyFileTask extends CustomTask {
        boolean isCamera;

        CopyFileTask(boolean isCamera) {
            super(ShowPhotosGrid.this);
            this.isCamera = isCamera;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(ShowPhotosGrid.this);
            pd.setTitle("Moving...");
            pd.setMessage("Working..");
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMax(100);
            pd.setCancelable(false);
            pd.show();
        }

        protected Void doInBackground(Object... params) {
            super.doInBackground(params);
            // Runs the copy at display priority so it is scheduled ahead of normal background
            // work.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
            Bitmap newBitmap = null;
            Intent intent = (Intent) params[0];
            if (!isCamera) {

                ArrayList<Parcelable> imageList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                if (imageList != null && imageList.size() > 0) {
                    int progress = 0;
                    long fileSize;
                    // Integer division: three files give 33 per file, ending at 99, and more than
                    // 100 files give 0.
                    int increment = 100 / imageList.size();
                    // A first pass adds up every file's size so that each message can carry the
                    // large-batch warning once the total passes 25,000,000 bytes.
                    for (int k = 0; k < imageList.size(); k++) {
                        fileSize = FileUtil.getSize((Uri) imageList.get(k), false, ShowPhotosGrid.this);
                        mTotalBytes = mTotalBytes + fileSize;
                    }
                    for (int i = 0; i < imageList.size(); i++) {
                        fileSize = FileUtil.getSize((Uri) imageList.get(i), false, ShowPhotosGrid.this);
                        String msg = "Moving: " + ((Uri) imageList.get(i)).getLastPathSegment() + ",Size:[" + fileSize / 1024 + " KB]";
                        if (mTotalBytes > (25 * 1000000)) {
                            msg = msg + "\n Warning: Total size is very large may take more couple of minutes or even more";
                        }

                        mProgress = progress;
                        // Progress values are sent as a three-element array: the percentage, the
                        // message text and an optional new tile.
                        publishProgress(new Integer(progress), msg, null);
                        newBitmap = copyFile((Uri) imageList.get(i), isCamera, this);
                        progress = progress + increment;
                        if (newBitmap != null)
                            publishProgress(new Integer(progress), "Working", new LoadedImage(newBitmap));
                    }
                    // A non-empty list returns here, while an empty or missing list falls through
                    // to the common return.
                    return null;
                }
            } else {

                try {
                    // A missing extra or any failure in this branch is swallowed by the empty
                    // catch, so the task ends without a tile.
                    File f2 = new File(intent.getStringExtra("selectedImage"));
                    mTotalBytes = f2.length();
                    String msg = "Moving: " + f2.getName() + ",Size:[" + f2.length() / 1024 + " KB]";
                    if (f2.length() > (25 * 1000000)) {
                        msg = msg + "\n Warning: File is large may take more couple of minutes or even more";
                    }
                    publishProgress(new Integer(10), msg, null);
                    newBitmap = copyFile(Uri.fromFile(f2), isCamera, this);
                    if (newBitmap != null)
                        pubProgress(new Integer(10), "Working", new LoadedImage(newBitmap));
                } catch (Exception e) {
                }
            }


            return null;

        }

        @Override
        public void onProgressUpdate(Object... value) {
            super.onProgressUpdate(value);
            // Index 1 carries the dialog message and index 2 the new tile. Both are applied here
            // on the UI thread.
            if (value != null && value.length >= 1 && value[1] != null) {
                String message = (String) value[1];
                pd.setMessage(message);
            }

            if (value != null && value.length >= 2 && value[2] != null) {
                addImage((LoadedImage) value[2]);
            }

            super.onProgressUpdate(value);
        }

        /**
         * Closes the progress dialog and asks FileUtil.rescanSdcard to update the media index; any
         * failure there is printed.
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (pd != null) {
                pd.cancel();
                pd = null;
            }
            try {
                FileUtil.rescanSdcard(ShowPhotosGrid.this);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void onClick(View arg0) {

    }

    public void onDismissScreen(Ad arg0) {

    }

    public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {

    }

    public void onLeaveApplication(Ad arg0) {

    }

    public void onPresentScreen(Ad arg0) {

    }

    public void onReceiveAd(Ad arg0) {

    }
}
