package mirevel.engine.context;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import mirevel.context.Context;
import mirevel.expr.ElementUtil;

/**
 * The data tree of the current Context. It is kept in the Context's scope, so it ends with
 * Context.exit.
 */
public class Etf {
	public static void push(String xml) {
		try {
			Context.seed(Element.class, DocumentHelper.parseText(xml).getRootElement());
		} catch (DocumentException e) {
			throw new IllegalArgumentException(xml, e);
		}
	}

	public static Element peek() {
		return Context.getInstance(Element.class);
	}

	public static String getChildValue(String name) {
		return ElementUtil.getChildValue(peek(), name);
	}
}
