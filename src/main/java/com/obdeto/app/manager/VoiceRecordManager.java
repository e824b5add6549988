/*
 * Manages voice recordings stored in the database through an ORMLite DAO, and joins a recording's
 * page clips into one audio file. The lookup, list, create, update and delete methods each log a
 * SQLException and then return null, 0 or nothing instead of throwing. combineVoiceRecord installs
 * an ffmpeg binary into the cache directory, runs it once per page clip to convert that clip into
 * a temporary mp3, and appends each result to the destination in page order. The class has no
 * instance fields; getInstance creates the shared object lazily and reinitialize replaces it.
 */
package com.obdeto.app.manager;

import android.os.SystemClock;
import android.util.SparseArray;

import com.obdeto.app.App;
import com.obdeto.app.R;
import com.obdeto.app.helper.MySQLiteHelper;
import com.obdeto.app.model.Book;
import com.obdeto.app.model.PageVoiceRecord;
import com.obdeto.app.model.VoiceRecord;
import com.obdeto.app.util.FileUtils;
import com.obdeto.app.util.IPLog;
import com.j256.ormlite.dao.Dao;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class VoiceRecordManager
{
	private static final String TAG = "VoiceRecordManager";
	private static VoiceRecordManager mInstance;

	public static VoiceRecordManager getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new VoiceRecordManager();
		}

		return mInstance;
	}

	public static void reinitialize()
	{
		mInstance = new VoiceRecordManager();
	}

	/**
	 * Returns null both when no row has this id and when the query fails, so callers cannot tell
	 * the two cases apart.
	 */
	public VoiceRecord getVoice(int voiceId)
	{
		try
		{
			Dao<VoiceRecord, Integer> dao = MySQLiteHelper.getInstance().getVoiceRecordDao();

			return dao.queryForId(voiceId);
		}
		catch (SQLException e)
		{
			IPLog.e(TAG, "Error", e);

			return null;
		}
	}

	private File getFfmpegPath()
	{
		return new File(App.getAppContext().getCacheDir(), "ffmpeg");
	}

	private void installFfmpeg()
	{
		File ffmpegFile = getFfmpegPath();

		IPLog.d(TAG, "ffmpeg install path: " + ffmpegFile.toString());

		// The binary is copied from the raw resource only when the file is absent, so an existing
		// file is kept as it is; a failed createNewFile is logged and the copy is still attempted.
		if (!ffmpegFile.exists())
		{
			try
			{
				ffmpegFile.createNewFile();
			}
			catch (IOException e)
			{
				IPLog.e(TAG, "Failed to create new file!", e);
			}
			FileUtils.installBinaryFromRaw(App.getAppContext(), R.raw.ffmpeg, ffmpegFile);
		}

		// The executable bit is set on every call, including when the file already existed, so
		// that ProcessBuilder can start it.
		ffmpegFile.setExecutable(true);
	}

	// Converts each page recording with ffmpeg and appends the results to the destination file
	public void combineVoiceRecord(int voiceId, File destination) throws Exception
	{
		VoiceRecord record;
		SparseArray<PageVoiceRecord> records;
		PageVoiceRecord itemRecord;
		Random random;
		Process process;
		ProcessBuilder pb;
		BufferedReader outputReader;
		File cacheDir, convertedFile;
		FileInputStream fs;
		FileOutputStream os;
		ArrayList<String> command;
		int count;

		// getVoice returns null both for an unknown id and for a failed query, and both cases end
		// here.
		record = getVoice(voiceId);

		if (record == null)
		{
			throw new Exception("Unknown voice record");
		}

		// Page clips are keyed by page index, and SparseArray keeps its keys sorted, so valueAt
		// walks the pages in ascending page order.
		records = record.getPageRecords();

		random = new Random();

		cacheDir = App.getAppContext().getCacheDir();

		// One temporary name is used for every page; the file is deleted after each copy so that
		// the next ffmpeg run starts with no file there.
		convertedFile = new File(cacheDir, "convert-" + random.nextInt() + ".mp3");

		installFfmpeg();

		// The destination is opened before the loop, so with no page records it ends up as an
		// empty file.
		os = new FileOutputStream(destination);

		for (int i = 0; i < records.size(); i++)
		{
			itemRecord = records.valueAt(i);

			IPLog.d(TAG, "combine " + itemRecord.getPath());

			command = new ArrayList<String>();

			command.add(getFfmpegPath().getAbsolutePath());

			// The command is "ffmpeg -i <page clip> <temp.mp3>"; ffmpeg picks the output format
			// from the .mp3 extension.
			command.add("-i");

			command.add(itemRecord.getPath());
			command.add(convertedFile.getAbsolutePath());

			pb = new ProcessBuilder(command);

			// Merging stderr into stdout lets a single reader drain all of ffmpeg's output, so the
			// process cannot block on a full, unread pipe.
			pb.redirectErrorStream(true);

			process = pb.start();

			outputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String msg = outputReader.readLine();

			while (msg != null)
			{
				IPLog.d("cmd", msg);

				msg = outputReader.readLine();
			}

			outputReader.close();

			// Success is judged below by whether the converted file exists, not by the exit code.
			process.waitFor();

			// A page whose conversion produced no file is skipped, and nothing is written for it.
			if (convertedFile.exists())
			{
				fs = new FileInputStream(convertedFile);

				byte data[] = new byte[4096];

				while ((count = fs.read(data)) != -1)
				{
					os.write(data, 0, count);
				}

				fs.close();

				convertedFile.delete();
			}
		}

		os.close();
	}

	/**
	 * Returns the rows whose book_id equals the book's id: an empty list when none match, and null
	 * when the query fails.
	 */
	public List<VoiceRecord> getRecords(Book book)
	{
		try
		{
			Dao<VoiceRecord, Integer> dao = MySQLiteHelper.getInstance().getVoiceRecordDao();

			return dao.queryForEq("book_id", book.getId());
		}
		catch (SQLException e)
		{
			IPLog.e(TAG, "Error", e);

			return null;
		}
	}
	public void deleteVoice(VoiceRecord record)
	{
		try
		{
			Dao<VoiceRecord, Integer> dao = MySQLiteHelper.getInstance().getVoiceRecordDao();

			dao.delete(record);
		}
		catch (SQLException e)
		{
			IPLog.e(TAG, "Error", e);
		}
	}

	/**
	 * Example: external files dir "/x", bookId "b1", uptime 12345 ms gives "/x/records/b1/12345/".
	 * The path ends with a slash and the directory is not created here.
	 */
	public String generateVoicePath(String bookId)
	{
		return App.getAppContext().getExternalFilesDir(null).getAbsolutePath() + "/records/" + bookId + "/" + SystemClock.uptimeMillis() + "/";
	}

	public void addVoice(VoiceRecord record)
	{
		try
		{
			Dao<VoiceRecord, Integer> dao = MySQLiteHelper.getInstance().getVoiceRecordDao();

			dao.create(record);
		}
		catch (SQLException e)
		{
			IPLog.e(TAG, "Error", e);
		}
	}

	/**
	 * Builds a non-default record with a fresh directory path and inserts it; an insert failure is
	 * only logged.
	 */
	public void addVoice(Book book, String voiceName)
	{
		VoiceRecord voice = new VoiceRecord();

		voice.setName(voiceName);
		voice.setBook(book);
		voice.setIsDefault(false);
		voice.setPath(generateVoicePath(book.getId()));

		addVoice(voice);

	}

	/**
	 * Returns the count of updated rows; 0 means either that no row matched or that the update
	 * failed.
	 */
	public int updateVoice(VoiceRecord record)
	{
		try
		{
			Dao<VoiceRecord, Integer> dao = MySQLiteHelper.getInstance().getVoiceRecordDao();

			return dao.update(record);
		}
		catch (SQLException e)
		{
			IPLog.e(TAG, "Error", e);

			return 0;
		}
	}
}
