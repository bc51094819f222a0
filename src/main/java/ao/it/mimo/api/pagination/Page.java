/*
 * Holds one page of results with its pagination data and walks the content with a cursor that
 * starts at -1, before the first element. nextElement advances the cursor and reads there,
 * returning null once the content is exhausted.
 */
package ao.it.mimo.api.pagination;

import java.util.ArrayList;
import java.util.List;

public class Page<T> {
	private List<T> content;
	private Pagination pagination;
	private int currentLine;

	public Page() {
		this.currentLine = -1;
		this.content = new ArrayList<>();
		this.pagination = new Pagination();
	}

	public Page(List<T> content, Pagination pagination) {
		this.currentLine = -1;
		this.content = content;
		this.pagination = pagination;
	}

	public List<T> getContent() {
		return content;
	}

	public void setContent(List<T> content) {
		this.content = content;
	}

	public Pagination getPagination() {
		return pagination;
	}

	public void setPagination(Pagination pagination) {
		this.pagination = pagination;
	}

	public int getCurrentLine() {
		return currentLine;
	}

	public void setCurrentLine(int currentLine) {
		this.currentLine = currentLine;
	}

	public boolean hasMorePage() {
		return !pagination.isLast();
	}

	public boolean hasMoreElement() {
		// With 3 elements and the cursor at 2, 3 > 3 fails, so iteration stops.
		if (content.size() > currentLine + 1)
			return true;
		return false;
	}

	public Page<T> nextPage() {
		if (!hasMorePage())
			return null;

		return null;
	}

	public T nextElement() {
		// Pre-increment means the first call reads index 0.
		return hasMoreElement() ? content.get(++currentLine) : null;
	}

}
