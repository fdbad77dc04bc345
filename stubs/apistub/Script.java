// The API server's stand-in: evaluator of the "execute" code strings (own code written from the app's calls).
package apistub;

import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tokenizer and recursive-descent evaluator for the execute language: var, return, literals,
 * API.x.y({...}) calls, .field, [n], @.field, unary minus, + (add, concat, merge) and -.
 * Values are org.json values; JSONObject.NULL stands for null.
 */
final class Script {
	interface Calls { Object call(String method, Map<String, String> params) throws Exception; }
	static final class Fail extends Exception { Fail(String m) { super(m); } }
	/** A path under API that has not been called yet. */
	private static final class Ref { final String path; Ref(String p) { path = p; } }

	private final List<Object> toks = new ArrayList<>(); // String symbol/word or Object[]{literal}
	private final Calls calls;
	private final Map<String, Object> vars = new HashMap<>();
	private int pos;

	private Script(String code, Calls calls) throws Fail { this.calls = calls; lex(code); }

	static Object run(String code, Calls calls) throws Exception { return new Script(code, calls).program(); }

	private void lex(String s) throws Fail {
		int i = 0, n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) { i++; continue; }
			if (c == '"' || c == '\'') {
				StringBuilder b = new StringBuilder(); i++;
				while (i < n && s.charAt(i) != c) {
					char d = s.charAt(i++);
					if (d == '\\' && i < n) {
						d = s.charAt(i++);
						if (d == 'n') d = '\n'; else if (d == 't') d = '\t';
						else if (d == 'u' && i + 4 <= n) { d = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
					}
					b.append(d);
				}
				if (i++ >= n) throw new Fail("unterminated string");
				toks.add(new Object[]{b.toString()});
			} else if (Character.isDigit(c)) {
				int j = i;
				while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) j++;
				String t = s.substring(i, j); i = j;
				toks.add(new Object[]{t.contains(".") ? (Object) Double.valueOf(t) : (Object) Long.valueOf(t)});
			} else if (Character.isJavaIdentifierStart(c)) {
				int j = i;
				while (j < n && Character.isJavaIdentifierPart(s.charAt(j))) j++;
				toks.add(s.substring(i, j)); i = j;
			} else if ("{}[]().,:;+-@=".indexOf(c) >= 0) { toks.add(String.valueOf(c)); i++; }
			else throw new Fail("unexpected character '" + c + "'");
		}
	}

	private Object peek() { return pos < toks.size() ? toks.get(pos) : null; }
	private boolean is(String sym) { return sym.equals(peek()); }
	private boolean eat(String sym) { if (is(sym)) { pos++; return true; } return false; }
	private void need(String sym) throws Fail { if (!eat(sym)) throw new Fail("expected '" + sym + "' at token " + pos); }
	private String word() throws Fail {
		Object t = peek();
		if (t instanceof String && Character.isJavaIdentifierStart(((String) t).charAt(0))) { pos++; return (String) t; }
		throw new Fail("expected a name at token " + pos);
	}

	private Object program() throws Exception {
		while (peek() != null) {
			if (eat(";")) continue;
			if (eat("var")) { String name = word(); need("="); vars.put(name, expr()); }
			else if (eat("return")) return expr();
			else expr();
		}
		return JSONObject.NULL;
	}

	private Object expr() throws Exception {
		Object v = unary();
		while (true) {
			if (eat("+")) v = plus(v, unary());
			else if (eat("-")) v = num(num(v).doubleValue() - num(unary()).doubleValue());
			else return v;
		}
	}

	private Object unary() throws Exception { return eat("-") ? num(-num(unary()).doubleValue()) : postfix(primary()); }

	private Object primary() throws Exception {
		Object t = peek();
		if (t == null) throw new Fail("unexpected end");
		pos++;
		if (t instanceof Object[]) return ((Object[]) t)[0];
		String s = (String) t;
		switch (s) {
			case "(": { Object v = expr(); need(")"); return v; }
			case "{": {
				JSONObject o = new JSONObject();
				while (!eat("}")) {
					Object k = peek(); pos++;
					String key = k instanceof Object[] ? String.valueOf(((Object[]) k)[0]) : (String) k;
					need(":"); put(o, key, expr());
					if (!is("}")) need(",");
				}
				return o;
			}
			case "[": {
				JSONArray a = new JSONArray();
				while (!eat("]")) { a.put(expr()); if (!is("]")) need(","); }
				return a;
			}
			case "true": return Boolean.TRUE;
			case "false": return Boolean.FALSE;
			case "null": return JSONObject.NULL;
			case "API": return new Ref("");
		}
		if (!Character.isJavaIdentifierStart(s.charAt(0))) throw new Fail("unexpected '" + s + "'");
		if (!vars.containsKey(s)) throw new Fail("unknown variable " + s);
		return vars.get(s);
	}

	private Object postfix(Object v) throws Exception {
		while (true) {
			if (eat(".")) {
				String f = word();
				v = v instanceof Ref ? new Ref(((Ref) v).path + (((Ref) v).path.isEmpty() ? "" : ".") + f) : member(v, f);
			} else if (eat("[")) {
				Object k = expr(); need("]");
				v = v instanceof JSONArray && k instanceof Number ? nul(((JSONArray) v).opt(((Number) k).intValue())) : member(v, String.valueOf(k));
			} else if (eat("@")) {
				need("."); String f = word();
				JSONArray out = new JSONArray();
				if (v instanceof JSONArray) for (int i = 0; i < ((JSONArray) v).length(); i++) {
					Object e = ((JSONArray) v).opt(i);
					if (e instanceof JSONObject && ((JSONObject) e).has(f)) out.put(((JSONObject) e).opt(f));
				}
				v = out;
			} else if (is("(") && v instanceof Ref) {
				pos++;
				Object arg = is(")") ? new JSONObject() : expr(); need(")");
				Map<String, String> p = new LinkedHashMap<>();
				if (arg instanceof JSONObject) for (Iterator<?> it = ((JSONObject) arg).keys(); it.hasNext(); ) {
					String k = (String) it.next(); String s = text(((JSONObject) arg).opt(k));
					if (s != null) p.put(k, s);
				}
				// The API server caps how many API calls one execute may make; this evaluator
				// counts none and runs every call it reaches.
				v = calls.call(((Ref) v).path, p);
			} else return v;
		}
	}

	private static Object member(Object v, String f) { return v instanceof JSONObject ? nul(((JSONObject) v).opt(f)) : JSONObject.NULL; }
	private static Object nul(Object v) { return v == null ? JSONObject.NULL : v; }
	private static void put(JSONObject o, String k, Object v) throws Exception { o.put(k, v == null ? JSONObject.NULL : v); }
	private static boolean empty(Object v) { return v == null || v == JSONObject.NULL || Boolean.FALSE.equals(v); }

	private static Number num(Object v) throws Fail {
		if (v instanceof Number) return (Number) v;
		if (empty(v)) return 0L;
		try { return Double.valueOf(String.valueOf(v)); } catch (NumberFormatException e) { throw new Fail("not a number: " + v); }
	}
	private static Object num(double d) { return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object) (long) d : (Object) d; }

	/** + adds numbers, joins strings, merges objects (right wins) and concatenates arrays. */
	private static Object plus(Object a, Object b) throws Exception {
		if (a instanceof JSONObject && b instanceof JSONObject) {
			JSONObject o = new JSONObject(a.toString());
			for (Iterator<?> it = ((JSONObject) b).keys(); it.hasNext(); ) { String k = (String) it.next(); put(o, k, ((JSONObject) b).opt(k)); }
			return o;
		}
		if (a instanceof JSONArray && b instanceof JSONArray) {
			JSONArray r = new JSONArray();
			for (int i = 0; i < ((JSONArray) a).length(); i++) r.put(((JSONArray) a).opt(i));
			for (int i = 0; i < ((JSONArray) b).length(); i++) r.put(((JSONArray) b).opt(i));
			return r;
		}
		if (a instanceof String || b instanceof String) return (empty(a) ? "" : text(a)) + (empty(b) ? "" : text(b));
		if (empty(a) && (b instanceof JSONObject || b instanceof JSONArray)) return b;
		if (empty(b) && (a instanceof JSONObject || a instanceof JSONArray)) return a;
		return num(num(a).doubleValue() + num(b).doubleValue());
	}

	/** A value as a request parameter: arrays become comma lists, null is left out. */
	static String text(Object v) {
		if (v == null || v == JSONObject.NULL) return null;
		if (v instanceof Boolean) return (Boolean) v ? "1" : "0";
		if (v instanceof Double) { double d = (Double) v; return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d); }
		if (v instanceof JSONArray) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < ((JSONArray) v).length(); i++) {
				String s = text(((JSONArray) v).opt(i));
				if (s != null) b.append(b.length() > 0 ? "," : "").append(s);
			}
			return b.toString();
		}
		return v.toString();
	}
}
