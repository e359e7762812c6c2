package GarnoTec;

import java.util.ArrayDeque;

/**
 * The page URLs still to be read, first in, first out.
 */
public class PageProvider {

    private final ArrayDeque<String> pages = new ArrayDeque<String>();

    public void addPage(String url) {
        pages.add(url);
    }

    /**
     * The next page to read, or null when none is left.
     */
    public String nextPage() {
        return pages.poll();
    }
}
