/*
 * Pins down CoverArtFetcher's text rules with plain JUnit: how a track title becomes a search
 * query, how bracketed groups are removed, and what counts as numeric.
 */
package com.mivazo.radio.radios93fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoverArtRulesTest {
    /**
     * Built with null, since these text methods run without it.
     */
    private final CoverArtFetcher fetcher = new CoverArtFetcher(null);

    @Test
    public void searchQueryDropsMarksFileEndingsNumbersAndBracketedParts() {
        assertEquals("Artist Song", fetcher.buildSearchQuery("Artist - Song [Live] 2010.mp3"));
        // Punctuation becomes spaces that are then collapsed: "Don't" gives "Don t", "#1" goes as
        // a number.
        assertEquals("Don t Stop Live", fetcher.buildSearchQuery("Don't Stop! \"Live\"? #1"));
        assertEquals("Band Title", fetcher.buildSearchQuery("Band {Remix} - Title (Radio Edit) 1.5"));
        assertEquals("Song ft. Kim", fetcher.buildSearchQuery("Song ft. Kim www.radio.com.br"));
        assertEquals("Song by dj@x", fetcher.buildSearchQuery("Song by djmix@mailbox.com dj@x"));
    }

    @Test
    public void removeParenthesesDropsEachGroupUpToTheLastCloseBeforeTheNextOpen() {
        assertEquals("a  b ", CoverArtFetcher.removeParentheses("a (x) b (y)"));
        // The first "(" has a later "(" before any ")", so it stays; the second runs to the final
        // ")", removing "(y) z)" and leaving "(x ".
        assertEquals("(x ", CoverArtFetcher.removeParentheses("(x (y) z)"));
        assertEquals("no groups", CoverArtFetcher.removeParentheses("no groups"));
    }

    @Test
    public void isNumericTakesWhatParseDoubleTakes() {
        assertTrue(CoverArtFetcher.isNumeric("2010"));
        assertTrue(CoverArtFetcher.isNumeric("1.5"));
        // "1e5" counts because Double.parseDouble accepts exponents.
        assertTrue(CoverArtFetcher.isNumeric("1e5"));
        assertFalse(CoverArtFetcher.isNumeric("12a"));
        assertFalse(CoverArtFetcher.isNumeric(""));
    }
}
