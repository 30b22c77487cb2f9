// Stand-in for the zt.verip framework's DataList, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class DataList<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;

	private int page = 1;
	private int pageSize;
	private int totalRecord;

	public DataList() {
	}

	public DataList(Collection<? extends T> c) {
		super(c);
	}

	public static <T> DataList<T> valueOf(Map<?, ? extends T> m) {
		return m == null ? new DataList<T>() : new DataList<T>(m.values());
	}

	public static <T> DataList<T> valueOf(Collection<? extends T> c) {
		return c == null ? new DataList<T>() : new DataList<T>(c);
	}

	public static <T> DataList<T> valueOf(T[] a) {
		DataList<T> l = new DataList<T>();
		return a == null ? l : l.addArray(a);
	}

	public DataList<T> addArray(T[] a) {
		Collections.addAll(this, a);
		return this;
	}

	public String join(String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size(); i++) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(get(i));
		}
		return sb.toString();
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setTotalRecord(int totalRecord) {
		this.totalRecord = totalRecord;
	}

	// At least one (possibly empty) page.
	public int getTotalPage() {
		if (pageSize <= 0 || totalRecord <= 0) {
			return 1;
		}
		return (totalRecord + pageSize - 1) / pageSize;
	}

	// The page-th (1-based) slice of size elements, as a new list.
	public DataList<T> getPage(int page, int size) {
		DataList<T> r = new DataList<T>();
		if (page >= 1 && size > 0) {
			long from = (long) (page - 1) * size;
			if (from < size()) {
				r.addAll(subList((int) from, (int) Math.min(size(), from + size)));
			}
		}
		r.page = page;
		r.pageSize = size;
		r.totalRecord = r.size();
		return r;
	}

	public void setPage(int page) {
		this.page = page;
	}
}
