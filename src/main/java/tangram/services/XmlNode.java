/*
 * A mutable tree node for parsed XML: each node has a fixed parent and name, an ordered list of
 * child nodes, and a map of named string values. The list and the map are created lazily on first
 * use.
 */
package tangram.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmlNode {
    private final XmlNode parent;
    private final String name;
    /**
     * Null until addChild() is first called; getChildren() returns null before that and this live
     * list afterwards, so callers should test noneChildren() first.
     */
    private ArrayList<XmlNode> children;
    /**
     * Null until the first setValue(); getValues() returns null before that and the live map
     * afterwards. Setting an existing key replaces its value.
     */
    private HashMap<String, String> values;

    public XmlNode() {
        this.parent = null;
        this.name = "root";
    }

    public XmlNode(XmlNode parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public XmlNode getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public XmlNode addChild(String name) {
        XmlNode child = new XmlNode(this, name);

        if (children == null) {
            children = new ArrayList<>();
        }

        children.add(child);
        return child;
    }

    public boolean noneChildren() {
        return children == null || children.isEmpty();
    }

    public List<XmlNode> getChildren() {
        return children;
    }

    public void removeValue(String key) {
        if (values == null) {
            return;
        }

        values.remove(key);
    }

    /**
     * Moves a value to a new key and overwrites any value already stored under keyNew; for
     * example, renaming a to b in {a=1, b=2} gives {b=1}. A missing keyOld, or one mapped to null,
     * leaves the map unchanged.
     */
    public void renameValue(String keyOld, String keyNew) {
        if (values == null) {
            return;
        }

        String value = values.get(keyOld);
        if (value != null) {
            values.remove(keyOld);
            values.put(keyNew, value);
        }
    }


    public void setValue(String key, String value) {
        if (values == null) {
            values = new HashMap<>();
        }

        values.put(key, value);
    }

    public String getValue(String key) {
        if (values == null) {
            return null;
        }

        return values.get(key);
    }

    /**
     * Returns true when the key is absent, mapped to null, or mapped to an empty string.
     */
    public boolean isValueEmpty(String key) {
        if (values == null) {
            return true;
        }

        String value = values.get(key);
        return value == null || value.isEmpty();
    }

    public Map<String, String> getValues() {
        return values;
    }
}
