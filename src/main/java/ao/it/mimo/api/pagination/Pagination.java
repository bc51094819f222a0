/*
 * Mutable holder for paging metadata: first and last flags, element counts, page index and page
 * size.
 */
package ao.it.mimo.api.pagination;

public class Pagination {
	/**
	 * Primitive fields default to false and 0, so JSON keys that are absent read as those values
	 * rather than null.
	 */
	private boolean first;
	private boolean last;
	private int numberOfElements;
	/**
	 * Nothing here relates numberOfElements to size or derives first and last from page; each
	 * value is stored as given.
	 */
	private int totalElements;
	private int page;
	private int size;

	public boolean isFirst() {
		return first;
	}

	public void setFirst(boolean first) {
		this.first = first;
	}

	public boolean isLast() {
		return last;
	}

	public void setLast(boolean last) {
		this.last = last;
	}

	public int getNumberOfElements() {
		return numberOfElements;
	}

	public void setNumberOfElements(int numberOfElements) {
		this.numberOfElements = numberOfElements;
	}

	public int getTotalElements() {
		return totalElements;
	}

	public void setTotalElements(int totalElements) {
		this.totalElements = totalElements;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

}
