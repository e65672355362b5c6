package mirevel.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes a line per message (time, level, text) to its file, or to standard output when it has
 * none. Each message is appended on its own, so no file stays open. Level ERROR shows errors only.
 */
public class TdLogger implements IDailyLog {
	private final File file;
	private String logLevel;

	public TdLogger(File file, String logLevel) {
		this.file = file;
		this.logLevel = logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	@Override
	public void info(String format, Object... args) {
		if (!"ERROR".equalsIgnoreCase(logLevel)) {
			write("INFO", null, format, args);
		}
	}

	@Override
	public void error(Throwable e, String format, Object... args) {
		write("ERROR", e, format, args);
	}

	@Override
	public ILog createMsgLogger(String name, String level) {
		return new TdLogger(new File(file.getParentFile(), name + ".log"), level);
	}

	private synchronized void write(String level, Throwable e, String format, Object... args) {
		StringWriter text = new StringWriter();
		PrintWriter out = new PrintWriter(text);
		out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level
				+ " " + (args == null || args.length == 0 ? format : String.format(format, args)));
		if (e != null) {
			e.printStackTrace(out);
		}
		out.flush();
		if (file == null) {
			System.out.print(text);
			return;
		}
		try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8, true)) {
			writer.write(text.toString());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
