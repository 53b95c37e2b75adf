/*
 * Parses the stub server's asset lists through AssetListSaxHandler and checks paging, filtering,
 * key format and episode order. select fetches a URL with KSHttpClient and SAX-parses the stream
 * into a fresh AssetList. The server is started once for the class, before any select.
 */
package com.allavel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.xml.parsers.SAXParserFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.allavel.vodapp.InterfaceConstants;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AssetListSaxHandlerTest {

	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	private static AssetList select(String url) throws Exception {
		AssetList list = new AssetList();
		SAXParserFactory.newInstance().newSAXParser().parse(KSHttpClient.getStreamFromGet(url),
				new AssetListSaxHandler(RuntimeEnvironment.getApplication(), list));
		return list;
	}

	@Test
	public void moviesArePagedSortedAndFiltered() throws Exception {
		AssetList movies = select(InterfaceConstants.LATESTMOVIELIST);
		// The first page holds 20 items, while the total counts all matches.
		assertEquals(20, movies.getCurrentItemCount());
		assertTrue(movies.getTotalResultCount() > 100);
		for (int i = 0; i < 20; i++) {
			VideoAsset movie = movies.get(i);
			assertEquals("10", movie.getAssetType());
			// A movie's key is its id plus "_0".
			assertEquals(movie.getAssetId() + "_0", movie.getAssetKey());
			assertTrue(movie.getAssetName().length() > 0 && movie.getVote() >= 0 && movie.getAssetYear() > 2000);
		}

		// The same list from item 20 onward, limited to a vote of at least 0.8; the total must
		// shrink and every item must pass.
		AssetList good = select(InterfaceConstants.LATESTMOVIELIST.replace("start=0", "start=20") + "&fq=vote%3A[0.8+TO+*]");
		assertTrue(good.getTotalResultCount() < movies.getTotalResultCount());
		for (int i = 0; i < good.getCurrentItemCount(); i++) {
			assertTrue(good.get(i).getVote() >= 0.8);
		}
	}

	@Test
	public void episodesComeInTheirOrder() throws Exception {
		VideoAsset series = select(InterfaceConstants.LATESTTVLIST).get(0);
		AssetList episodes = select(InterfaceConstants.EPISODESLIST + "&fq=id:" + series.getAssetId());
		// The series' total equals the episode count, and episodes come highest first: total, then
		// total - 1.
		assertEquals(series.getTotal(), episodes.getTotalResultCount());
		assertEquals(series.getTotal(), episodes.get(0).getAssetIdX());
		assertEquals(series.getTotal() - 1, episodes.get(1).getAssetIdX());
		assertEquals("1", episodes.get(0).getType());
		// After the parse, VideoAssetMap returns an asset equal to the listed series for its key
		// and type "11".
		assertEquals(series, VideoAssetMap.instance().getAsset(series.getAssetKey(), "11", RuntimeEnvironment.getApplication()));
	}
}
