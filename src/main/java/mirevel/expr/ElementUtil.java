package mirevel.expr;

import org.dom4j.Element;

/**
 * Reads and writes the text of an element's children.
 */
public class ElementUtil {
	/** Null when the parent or the child is absent. */
	public static String getChildValue(Element parent, String name) {
		return parent == null ? null : parent.elementText(name);
	}

	/** Adds the child when it is absent. */
	public static void setChildValue(Element parent, String name, String value) {
		Element child = parent.element(name);
		if (child == null) {
			child = parent.addElement(name);
		}
		child.setText(value);
	}
}
