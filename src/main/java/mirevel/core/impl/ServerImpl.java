package mirevel.core.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Named;
import javax.sql.DataSource;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.h2.jdbcx.JdbcDataSource;

import mirevel.annotations.Optional;
import mirevel.app.impl.AppImpl;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.core.Stage;
import mirevel.db.DBUtil;
import mirevel.engine.AppEngine;
import mirevel.engine.Batch.BatchAtc;
import mirevel.engine.Batch.BatchEngine;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.log.ILog;
import mirevel.log.LogFactory;
import mirevel.log.Loggers;

/**
 * The server's container, the root of all: the DataSource, the LogFactory, the AppEngine, itself
 * and the system BatchEngine. main reads the configuration, then runs BatchAtc's actions from the
 * console, one line each: <app> <action> [name=value]...
 */
public class ServerImpl extends DynObject {
	private final List<BatchEngine> engines = new ArrayList<BatchEngine>();

	private ServerImpl() {
		super(null);
	}

	public static void main(String[] args) throws Exception {
		ServerImpl server = build(new SAXReader().read(
				new File(args.length > 0 ? args[0] : "conf/server.xml")).getRootElement());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			if (line.trim().length() > 0) {
				server.command(line);
			}
		}
		server.shutdown();
	}

	/**
	 * Builds the server from <server name stage url logdir threads scaninterval>, which holds the
	 * system batches and an <app name> for each application's batches, and runs the schema.
	 */
	public static ServerImpl build(Element conf) throws Exception {
		ServerImpl server = new ServerImpl();
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL(conf.attributeValue("url"));
		server.seed(DataSource.class, ds);
		server.seed(LogFactory.class, new LogFactory(conf.attributeValue("logdir")));
		AppEngine appEngine = new AppEngine();
		server.seed(AppEngine.class, appEngine);
		server.seed(ServerImpl.class, server);
		Stage stage = Stage.valueOf(conf.attributeValue("stage"));
		int scaninterval = Integer.parseInt(conf.attributeValue("scaninterval"));
		int threads = Integer.parseInt(conf.attributeValue("threads"));
		server.engines.add(new BatchEngine(conf.attributeValue("name"), server, server, stage,
				scaninterval, threads, conf));
		server.seed(BatchEngine.class, server.engines.get(0));
		for (Element e : conf.elements("app")) {
			AppImpl app = new AppImpl(e.attributeValue("name"), server);
			BatchEngine engine = new BatchEngine(app.getName(), app, server, stage, scaninterval,
					threads, e);
			app.seed(BatchEngine.class, engine);
			server.engines.add(engine);
			appEngine.addApp(app);
		}
		DBUtil db = new DBUtil(ds, Loggers.consoleLogger("Server", "INFO"));
		db.execUpdate("runscript from 'classpath:/schema.sql'");
		db.close();
		return server;
	}

	/**
	 * Runs one console line in the Context of its application, binding the action's parameters by
	 * their @Named names. Returns the action's code, or null when nothing ran or it threw.
	 */
	public Integer command(String line) {
		ILog log = Loggers.consoleLogger("Console", "INFO");
		String[] words = line.trim().split("\\s+");
		AppImpl app = getInstance(AppEngine.class).getApp(words[0]);
		Method action = null;
		for (Method m : BatchAtc.class.getMethods()) {
			Named named = m.getAnnotation(Named.class);
			if (words.length > 1 && named != null && named.value().equals(words[1])) {
				action = m;
			}
		}
		if (app == null || action == null) {
			log.info("应用或动作不存在[%s]", line);
			return null;
		}
		Context.enter(app);
		DBUtil db = new DBUtil(getInstance(DataSource.class), log);
		try {
			Log.seed(log);
			Context.seed(DBUtil.class, db);
			Element root = DocumentHelper.createElement("ROOT");
			for (int i = 2; i < words.length; i++) {
				String[] field = words[i].split("=", 2);
				root.addElement(field[0]).setText(field[1]);
			}
			Etf.push(root.asXML());
			Parameter[] params = action.getParameters();
			Object[] args = new Object[params.length];
			for (int i = 0; i < params.length; i++) {
				String name = params[i].getAnnotation(Named.class).value();
				args[i] = Etf.getChildValue(name);
				if (args[i] == null && !params[i].isAnnotationPresent(Optional.class)) {
					log.info("缺少字段[%s], 不执行[%s]", name, words[1]);
					return null;
				}
			}
			Integer code = (Integer) action.invoke(null, args);
			log.info("动作[%s] 返回[%s]", words[1], code);
			return code;
		} catch (Exception e) {
			log.error(e, "命令[%s] 执行出错", line);
			return null;
		} finally {
			db.close();
			Context.exit();
		}
	}

	/** Shuts every BatchEngine down. */
	public void shutdown() {
		for (BatchEngine engine : engines) {
			engine.shutdown();
		}
	}
}
