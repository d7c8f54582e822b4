/*
 * Downloads a book cover from a URL on a background thread and records where it was saved. The
 * constructor stores the context, dataId and URL, and doInBackground uses them to download into
 * the cover directory for that dataId. On success it writes the local path into the knowledge
 * metadata. Errors are printed and swallowed, and the task always yields null.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote;

import android.content.Context;
import android.os.AsyncTask;

import com.valdelio.ebooksystem_spread_zhucijingjiang.common.Def;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader.CommonDownloadManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeMetaManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.TimeUtil;

import java.io.File;

public class BookCoverUpdateAsyncTask extends AsyncTask<String,String,String> {
	private Context context = null;
	private String dataId = null;
	private String downloadUrl = null;

	public BookCoverUpdateAsyncTask(Context context, String dataId, String downloadUrl){
		this.context = context;
		this.dataId = dataId;
		this.downloadUrl = downloadUrl;
	}
	
	@Override
	protected void onPreExecute() {

	}

	@Override
	protected String doInBackground(String... params) {
		// The params passed to execute are ignored; all input comes from the constructor fields.
		String localPathForBookCover;
		try {
			localPathForBookCover = getBookCoverFromServer();
			
			// A null or empty path means the download failed, so the metadata keeps its previous
			// cover path.
			if((localPathForBookCover == null) || (localPathForBookCover.equals("")))
				return null;
			
			updateCoverImageLocalPath(localPathForBookCover);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(String response) {

	}
	
	private String getBookCoverFromServer(){
		String downloadPath;
		String bookCoverFileName;
		String localPathForBookCover = null;

		try {
			downloadPath = Def.KnowledgeData.getBookCoverImagePath(context, dataId);
			// The timestamp suffix gives each downloaded cover a different file name from earlier
			// downloads.
			bookCoverFileName = "book_cover-" + TimeUtil.getTimeStamp();
			localPathForBookCover = CommonDownloadManager.directDownload(context, downloadUrl, downloadPath, bookCoverFileName);
			if((localPathForBookCover == null) || (localPathForBookCover.equals("")))
				return localPathForBookCover;
			
			File file = new File(localPathForBookCover);
			if(!file.exists()){
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return localPathForBookCover;
	}

	private boolean updateCoverImageLocalPath(String localPathForBookCover) {
		// The boolean result is discarded by doInBackground.
		return KnowledgeMetaManager.setCoverImageLocalPath(dataId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE, localPathForBookCover);
	}
}
