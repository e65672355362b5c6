/*
 * Creates the log folder and any missing parents once, then hands out TdLogger instances that
 * write into it.
 */
package mirevel.log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Makes the daily logs in one folder: name_yyyyMMdd.log.
 */
public class LogFactory {
	private final File folder;

	public LogFactory(String folder) {
		this.folder = new File(folder);
		this.folder.mkdirs();
	}

	public ILog createDailyLog(String name, String level) {
		// The date is fixed when the logger is made, so it keeps appending to that day's file.
		return new TdLogger(new File(folder, name + "_"
				+ new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log"), level);
	}
}
