/* Stand-in server (not the real messaging server, which can't be had here): a small XML element
 * tree with a streaming reader for XMPP streams and a writer. */
package standin;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Xml {
    final String name;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<Object> nodes = new ArrayList<>(); // Xml children and String text, in order

    Xml(String name) {
        this.name = name;
    }

    Xml attr(String key, String value) {
        if (value != null) attrs.put(key, value);
        return this;
    }

    String attr(String key) {
        return attrs.get(key);
    }

    Xml add(Xml child) {
        nodes.add(child);
        return child;
    }

    Xml text(String value) {
        if (value != null) nodes.add(value);
        return this;
    }

    /** Adds a child element and returns this element, for chaining. */
    Xml with(Xml child) {
        nodes.add(child);
        return this;
    }

    String localName() {
        int i = name.indexOf(':');
        return i < 0 ? name : name.substring(i + 1);
    }

    /**
     * Only the element's own xmlns attribute is read, so a child that inherits its parent's
     * default namespace gets null here, and child(localName, ns) will not match it. Under XML
     * Namespaces such a child is in its parent's namespace. Prefixed namespaces are not resolved
     * either.
     */
    String ns() {
        return attrs.get("xmlns");
    }

    List<Xml> children() {
        List<Xml> list = new ArrayList<>();
        for (Object node : nodes) if (node instanceof Xml) list.add((Xml) node);
        return list;
    }

    Xml child(String localName) {
        for (Xml c : children()) if (c.localName().equals(localName)) return c;
        return null;
    }

    Xml child(String localName, String ns) {
        for (Xml c : children()) if (c.localName().equals(localName) && ns.equals(c.ns())) return c;
        return null;
    }

    /** The first child in no particular namespace that carries its own xmlns (an IQ's payload). */
    Xml payload() {
        for (Xml c : children()) if (!"error".equals(c.name)) return c;
        return null;
    }

    String text() {
        StringBuilder sb = new StringBuilder();
        for (Object node : nodes) if (node instanceof String) sb.append(node);
        return sb.toString();
    }

    String childText(String localName) {
        Xml c = child(localName);
        return c == null ? null : c.text();
    }

    Xml copy() {
        Xml x = new Xml(name);
        x.attrs.putAll(attrs);
        for (Object node : nodes) x.nodes.add(node instanceof Xml ? ((Xml) node).copy() : node);
        return x;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    void write(StringBuilder sb) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> a : attrs.entrySet())
            sb.append(' ').append(a.getKey()).append("='").append(escape(a.getValue())).append('\'');
        if (nodes.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        for (Object node : nodes) {
            if (node instanceof Xml) ((Xml) node).write(sb);
            else sb.append(escape((String) node));
        }
        sb.append("</").append(name).append('>');
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '\'': sb.append("&apos;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    static Xml parse(String text) throws IOException {
        Reader reader = new java.io.StringReader(text);
        return new StreamReader(reader).next();
    }

    /** Reads an XMPP stream: the opening stream tag, then one top-level element at a time. */
    static final class StreamReader {
        private final Reader in;
        private int peeked = -2;

        StreamReader(Reader in) {
            this.in = in;
        }

        private int read() throws IOException {
            if (peeked != -2) {
                int c = peeked;
                peeked = -2;
                return c;
            }
            return in.read();
        }

        private int peek() throws IOException {
            if (peeked == -2) peeked = in.read();
            return peeked;
        }

        private int must() throws IOException {
            int c = read();
            if (c < 0) throw new java.io.EOFException();
            return c;
        }

        /**
         * Returns the next top-level element; an opening stream:stream tag is returned at once,
         * without children; a closing stream tag returns null.
         */
        Xml next() throws IOException {
            while (true) {
                int c = must();
                if (c != '<') continue; // whitespace between stanzas
                int d = peek();
                if (d == '?' || d == '!') {
                    while (must() != '>') { }
                    continue;
                }
                if (d == '/') {
                    while (must() != '>') { }
                    return null;
                }
                Xml tag = new Xml(readName());
                boolean empty = readAttributes(tag);
                if (empty || tag.name.equals("stream:stream")) return tag;
                readContent(tag);
                return tag;
            }
        }

        private String readName() throws IOException {
            StringBuilder sb = new StringBuilder();
            while (true) {
                int c = peek();
                if (c < 0 || Character.isWhitespace(c) || c == '>' || c == '/') return sb.toString();
                sb.append((char) read());
            }
        }

        /** Reads attributes up to the end of the tag; returns true for an empty element. */
        private boolean readAttributes(Xml tag) throws IOException {
            while (true) {
                int c = must();
                if (Character.isWhitespace(c)) continue;
                if (c == '>') return false;
                if (c == '/') {
                    must();
                    return true;
                }
                StringBuilder key = new StringBuilder().append((char) c);
                while ((c = must()) != '=') if (!Character.isWhitespace(c)) key.append((char) c);
                int quote;
                while ((quote = must()) != '"' && quote != '\'') { }
                StringBuilder value = new StringBuilder();
                while ((c = must()) != quote) value.append((char) c);
                tag.attrs.put(key.toString(), unescape(value.toString()));
            }
        }

        private void readContent(Xml parent) throws IOException {
            StringBuilder text = new StringBuilder();
            while (true) {
                int c = must();
                if (c != '<') {
                    text.append((char) c);
                    continue;
                }
                if (text.length() > 0) {
                    parent.nodes.add(unescape(text.toString()));
                    text.setLength(0);
                }
                int d = peek();
                if (d == '/') {
                    while (must() != '>') { }
                    return;
                }
                // Markup starting with "<!" is skipped up to its first '>', so the text of a CDATA
                // section is lost, and a comment that contains '>' ends early. An XML parser keeps
                // CDATA content as character data.
                if (d == '!' || d == '?') {
                    while (must() != '>') { }
                    continue;
                }
                Xml child = new Xml(readName());
                parent.nodes.add(child);
                if (!readAttributes(child)) readContent(child);
            }
        }
    }

    static String unescape(String s) {
        if (s.indexOf('&') < 0) return s;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int end = c == '&' ? s.indexOf(';', i) : -1;
            if (end < 0) {
                sb.append(c);
                continue;
            }
            String entity = s.substring(i + 1, end);
            switch (entity) {
                case "lt": sb.append('<'); break;
                case "gt": sb.append('>'); break;
                case "amp": sb.append('&'); break;
                case "apos": sb.append('\''); break;
                case "quot": sb.append('"'); break;
                default:
                    if (entity.startsWith("#x")) sb.appendCodePoint(Integer.parseInt(entity.substring(2), 16));
                    else if (entity.startsWith("#")) sb.appendCodePoint(Integer.parseInt(entity.substring(1)));
                    else sb.append('&').append(entity).append(';');
            }
            i = end;
        }
        return sb.toString();
    }
}
