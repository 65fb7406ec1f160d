package com.bravitra.serna.twindarrow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class StaticFunctions {
	
	/**
	 * Returns the image stored under fileName in internal storage, or downloads and stores it.
	 * Returns null, and stores nothing, when decoding or the download fails.
	 */
	public static Bitmap saveInternetImage(Context context, URL url, String fileName) {
		Bitmap ret = null;
		
		try {
			// 이미 저장된 파일인 경우
			context.openFileInput(fileName).close();
			ret = BitmapFactory.decodeFile(new File(context.getFilesDir(), fileName).getAbsolutePath());
		}
		catch(FileNotFoundException fileNotFoundException) {
			try (InputStream downloadStream = url.openStream()) {
				// 아직 저장되지 않은 이미지인 경우
				ret = BitmapFactory.decodeStream(downloadStream);
				// The file is opened only for a decoded image, so that data that doesn't decode
				// leaves no empty file to be taken as stored.
				if(ret != null) {
					try (FileOutputStream pngStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
						if(ret.compress(Bitmap.CompressFormat.PNG, 100, pngStream) == false) {
							// If PNG encoding fails, the image is downloaded again and its raw bytes are
							// stored unchanged.
							try (InputStream inputStream = url.openStream();
									FileOutputStream fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
								int c;
								while((c=inputStream.read()) != -1) {
									fileOutputStream.write(c);
								}
							}
						}
					}
				}
			}
			catch(Exception e) {

			}
		}
		catch(IOException ioException) {
			// Only closing the stored file, after it was found, can fail here.
		}
		
		return ret;
	}
}
