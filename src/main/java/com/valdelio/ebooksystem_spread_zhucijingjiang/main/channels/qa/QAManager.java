/*
 * A process-wide singleton that runs the native side of picking, cropping and uploading an image
 * for a web page. openCamera and openAlbum record the page name and launch the camera or picker
 * from the stored Activity context. The activity result comes back in, may be cropped through
 * cropImage, and getPhotoPath resolves the final file into picPath. uploadImage sends picPath with
 * a token through UploadUtil, whose callbacks update the status fields here and finally post
 * UPLOAD_DONE to the outside handler. picPath, photoUri, cropCacheUri and pageName are shared by
 * all these steps, so only one image operation is tracked at a time.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels.qa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.Base64;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DeviceUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.ImageUtil;

import java.util.HashMap;
import java.util.Map;

public class QAManager implements UploadUtil.OnUploadProcessListener {
	private static final String TAG = QAManager.class.getSimpleName();

	/**
	 * Static, so setUploadURL changes the endpoint for every later uploadImage.
	 */
	private static String uploadURL = "http://upload.qiniu.com/";

    /**
     * Request codes for startActivityForResult; the host must pass results back with these same
     * codes.
     */
    public static final int TAKE_PHOTO = 101;
    public static final int SELECT_PHOTO = 102;
    public static final int CROP_PHOTO = 103;

    /**
     * Static and mutable; init sets it to false when DeviceUtil.isMIUI() returns true, and callers
     * then skip the crop step.
     */
    public static boolean supportCrop = true;

    private static final String CROP_CACHE_FILE_NAME = "crop_cache_file.jpg";

	/**
	 * The holder class loads on first access, so the instance is created lazily and exactly once
	 * under class-initialisation locking.
	 */
	private static class SingletonHolder {
		private static final QAManager INSTANCE = new QAManager();
	}

	private Context context = null;
	private boolean inited = false;

    /**
     * getPhotoPath replaces this with whatever ImageUtil resolves, which can be null or empty.
     */
    private String picPath = "file:///android_asset/default.jpg";
    private Uri photoUri;
    private String pageName = "question-list";

    public static final int UPLOAD_INIT = 1;
    public static final int UPLOAD_DOING = 2;
    public static final int UPLOAD_DONE = 3;

    /**
     * Holds one of the UPLOAD_* values, or 0 before any upload has started.
     */
    private int uploadStatus = 0; // 0:initial 1:upload_init 2: upload_doing 3: upload_done
    private String uploadMsg = "";
    private int errorCode = 0;
    private int fileSize = 0;
    private int uploadSize = 0;

    private Uri cropCacheUri = null;

	private Handler outsideHandler = null;

	private QAManager() {
	}

	/**
	 * Only the first call's context is kept; later arguments are ignored unless setContext
	 * replaces it. takePhoto, pickPhoto and cropImage need an Activity, so that first context
	 * should be one.
	 */
	public final static QAManager getInstance(Context context) {
		if (!SingletonHolder.INSTANCE.inited) {
			SingletonHolder.INSTANCE.init(context);
		}
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Does nothing to the singleton or its context, and always returns true.
	 */
	public boolean releaseInstance(Context context) {

		return true;
	}

	private boolean init(Context context) {
		if (!inited) {
			this.context = context;

            if (DeviceUtil.isMIUI()) {
                supportCrop = false;
            }
			inited = true;
		}
		return true;
	}

	/**
	 * @brief 选择拍照上传
	 */
	public boolean openCamera(String pageName) {
		// The page name is stored first so that later callbacks, including the upload call_id,
		// refer to this page. The method returns true even when no camera is launched.
		setPageName(pageName);
        takePhoto();
		return true;
	}

	/**
	 * @brief 选择相册上传
	 */
	public boolean openAlbum(String pageName) {
		setPageName(pageName);
        pickPhoto();
		return true;
	}

	/**
	 * 上传
	 */
	public boolean uploadImage(String pageName, String uploadToken) {
		// Uploads whatever picPath currently holds, under form field file, with the token as a
		// parameter. It returns true without waiting; the outcome arrives later through
		// onUploadDone.
		setPageName(pageName);

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", uploadToken);

        UploadUtil theUploadUtil = getUploadUtil();
        theUploadUtil.uploadFile(context, getPicPath(), "file", getUploadURL(), params);

		return true;
	}

    private UploadUtil uploadUtil = null;
    /**
     * Created once and registered with this singleton as listener, so every upload's callbacks
     * land here.
     */
    private UploadUtil getUploadUtil() {
        if (uploadUtil == null) {
            uploadUtil = UploadUtil.getInstance();
            uploadUtil.setOnUploadProcessListener(this);
        }
        return uploadUtil;
    }

    private void takePhoto() {
        // Nothing starts unless the context is an Activity, because the result must return through
        // startActivityForResult.
        if (context == null || !(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;

        // 执行拍照前，应该先判断SD卡是否存在
        String SDState = Environment.getExternalStorageState();
        if (SDState.equals(Environment.MEDIA_MOUNTED)) {
            /***
             * 以下操作使用照相机拍照，拍照后的图片会存放在相册中，获取的图片是拍照后的原图
             */
            ContentValues values = new ContentValues();
            // The camera writes the full-size image into a new MediaStore row. Its URI is kept in
            // photoUri because cropImage and getPhotoPath read it back after the camera returns.
            setPhotoUri(context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoUri());
            activity.startActivityForResult(intent, TAKE_PHOTO);
        } else {
            Toast.makeText(context, "您的手机没有安装SD卡, 无法上传图片", Toast.LENGTH_LONG).show();
        }
    }

    private void pickPhoto() {
        if (context == null || !(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;

		// CATEGORY_OPENABLE limits the choice to images that can be opened as streams; the chosen
		// URI arrives in the result's data.
		Intent openAlbumIntent = new Intent(
				Intent.ACTION_GET_CONTENT);
		openAlbumIntent.addCategory(Intent.CATEGORY_OPENABLE);
		openAlbumIntent.setType("image/*");
		activity.startActivityForResult(openAlbumIntent, SELECT_PHOTO);
    }

    public void cropImage(Uri uri) {
        Activity activity = (Activity)context;

        String path = null;
        if (uri != null) {
            path = ImageUtil.getPhotoPath(context, uri);
        } else {
            path = ImageUtil.getPhotoPath(context, photoUri);
        }
        String prefix = "file://";
        if (path != null && !path.startsWith(prefix)) {
            path = prefix+path;
        }
        if (path == null) {
            Log.w(TAG, "[cropImage()] do nothing since failed to parse image path");
            return;
        }
        Uri realUri = Uri.parse(path);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(realUri, "image/*");
        intent.putExtra("crop", "true");

        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);

        // Because return-data is false, the crop app writes to this fixed file at the external
        // storage root, and getPhotoPath reads it back. Every crop overwrites the same file.
        cropCacheUri = Uri
                .fromFile(Environment.getExternalStorageDirectory())
                .buildUpon().appendPath(CROP_CACHE_FILE_NAME)
                .build();
        intent.putExtra("output", cropCacheUri);

        activity.startActivityForResult(intent, CROP_PHOTO);
    }

    /**
     * The URI is chosen by request code: SELECT_PHOTO takes it from data, CROP_PHOTO takes
     * cropCacheUri, and TAKE_PHOTO keeps the photoUri set at launch. It is then resolved into
     * picPath. The result is false when data or its URI is missing, or when the resolved path is
     * null or empty; in that last case picPath keeps that null or empty value.
     */
    @SuppressLint("NewApi")
    public boolean getPhotoPath(int requestCode, Intent data) {
        boolean ret = true;

        if (requestCode == SELECT_PHOTO) {
            /** 选择本地照片的处理 */
            if (data == null) {
                Toast.makeText(context, "选择图片文件出错(data is null)",
                        Toast.LENGTH_LONG).show();
                ret = false;
            } else {
                photoUri = data.getData();
                if (photoUri == null) {
                    Toast.makeText(context, "选择图片文件出错(photo uri is null)",
                            Toast.LENGTH_LONG).show();
                    ret = false;
                }
            }
        }

        if (ret) {
            if (requestCode == CROP_PHOTO) {
                photoUri = cropCacheUri;
            }

            picPath = ImageUtil.getPhotoPath(context, photoUri);

            if(picPath == null || picPath.equals(""))
                ret = false;
        }

        Log.i(TAG, "imagePath = " + getPicPath());
        return ret;
    }

    // 转base64编码
    public String encodeBase64File(String path) throws Exception {
        // Reads the whole file into a single in-memory Base64 string.
        return Base64.encodeFromFile(path);
    }

    /**
     * initUpload and onUploadProcess are UploadUtil callbacks that only update fields read through
     * the getters. initUpload resets progress for a new file, and onUploadProcess stores the
     * amount sent so far.
     */
    @Override
    public void initUpload(int fileSize) {
        uploadStatus = UPLOAD_INIT;
        uploadMsg = "";
        this.fileSize = fileSize;
        uploadSize = 0;
    }

    @Override
    public void onUploadProcess(int uploadSize) {
        uploadStatus = UPLOAD_DOING;
        uploadMsg = "";
        this.uploadSize = uploadSize;
    }

    @Override
    public void onUploadDone(int responseCode, String message) {
        uploadStatus = UPLOAD_DONE;
        errorCode = responseCode;
        uploadMsg = message;

        // send out bundle; what 3 = upload image finished
        Message msg = Message.obtain();
        msg.what = UPLOAD_DONE;
        Bundle bundle = new Bundle();
        bundle.putString("call_id", getPageName());
        bundle.putInt("error_code", responseCode);
        bundle.putString("error_message", message);
        msg.setData(bundle);

        if (getOutsideHandler() != null) {
            getOutsideHandler().sendMessage(msg);
        }
    }

    public String getPicPath() {
		return picPath;
	}

	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	private Uri getPhotoUri() {
		return photoUri;
	}

	private void setPhotoUri(Uri photoUri) {
		this.photoUri = photoUri;
	}

	public static String getUploadURL() {
		return uploadURL;
	}

	public static void setUploadURL(String uploadURL) {
		QAManager.uploadURL = uploadURL;
	}

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public String getUploadMsg() {
        return uploadMsg;
    }

    public void setUploadMsg(String uploadMsg) {
        this.uploadMsg = uploadMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getUploadSize() {
        return uploadSize;
    }

    public void setUploadSize(int uploadSize) {
        this.uploadSize = uploadSize;
    }

    public Handler getOutsideHandler() {
        return outsideHandler;
    }

    public void setOutsideHandler(Handler outsideHandler) {
        this.outsideHandler = outsideHandler;
    }

    /**
     * Replaces the context kept by init; the Activity-only operations use whichever context is
     * current.
     */
    public void setContext(Context context) {
        this.context = context;
    }
}
