/**
 * Parses a URL into scheme, host, path, file and query. A base URL, if given, supplies the
 * starting scheme, host, path and file. addParam adds encoded pairs to the query, or to body when
 * isPost is set. build joins the parts again, and body is left out.
 */
public final class Url extends Message {
	String scheme  = "";
	String host    = "";
	private String path    = "";
	String file    = "";
	private String query   = "";
	String body = "";
		
	boolean isPost   = false;
	
	Object data = null;
	
	Url(String url, Url base) {
		if (base != null) {
			scheme = base.scheme;
			host = base.host;
			path = base.path;
			file = base.file;
		}
		
		String parent;
		url = url.trim();
		
		// parse scheme
		int p = url.indexOf("://");
		if (p != -1) {
			scheme = url.substring(0, p).toLowerCase();
			// The host ends at the first '/', '?' or '#'.
			int hostEnd = p + 3;
			while (hostEnd < url.length() && "/?#".indexOf(url.charAt(hostEnd)) == -1) hostEnd++;
			if (hostEnd == url.length()) {
				host = url.substring(p + 3);
				url = "/";
			}
			else {
				host = url.substring(p + 3, hostEnd);
				url = (url.charAt(hostEnd) == '/' ? "" : "/") + url.substring(hostEnd);
			}
		}
		// drop the fragment
		p = url.indexOf('#');
		if (p != -1) {
			url = url.substring(0, p);
		}
		
		// parse query
		p = url.indexOf('?');
		if (p != -1) {
			query = url.substring(p + 1);
			url = url.substring(0, p);
		}
		
		else query = "";
		
		// path/file
		p = url.lastIndexOf('/');
		if (p == -1) file = url;
		else {
			file = url.substring(p + 1);
			// A relative path is appended to the base path: base "/a/" and "b/c.html" give path
			// "/a/b/" and file "c.html".
			if (url.charAt(0) != '/') path = path + url.substring(0, p + 1);
			else path = url.substring(0, p + 1);
			while ((p = path.indexOf("/./")) != -1)
				path = path.substring(0, p) + path.substring(p + 2);

			// Example: in "/a/b/../c/" the parent "/a/b" is cut to "/a", and joining it with "/c/"
			// gives "/a/c/".
			while ((p = path.indexOf("/../")) != -1) {
				parent = path.substring(0, p);
				int slash = parent.lastIndexOf('/');
				if (slash != -1) parent = parent.substring(0, slash);
				path = parent + path.substring(p + 3);
			}
		}
	}
	
	protected final void addParam(String name, String value) {
		if (isPost) {
			if (body.length() > 0) body += "&";
			body += ByteUtil.urlEncode(name) + "=" + ByteUtil.urlEncode(value);
		}
		else {
			if (query.length() > 0) query += "&";
			query += ByteUtil.urlEncode(name) + "=" + ByteUtil.urlEncode(value);
		}
	}
	
	protected final String build() {
		String url = scheme + "://" + host + path + file;
		if (query.length() > 0) url += ("?" + query);
		return url;
	}
}
