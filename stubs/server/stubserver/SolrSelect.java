/*
 * The replacement server's Solr index (solr.videoportal.example/solr/spiderSchemaIndex/select/):
 * the assets of stubs/data/assets.json in a Lucene index, searched with q, fq, sort, start and rows
 * in Solr's query syntax, answered in Solr's standard XML. Beside it, the services that read the same
 * assets: the ranking (exttop_portal.jsp), the system configuration (the video sites) and the pictures.
 */
package stubserver;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleDocValuesField;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.json.JSONArray;
import org.json.JSONObject;

public class SolrSelect implements StubServer.Handler {

	private static final Set<String> LONGS = Set.of("id", "idx", "assetType", "type", "year", "sortrate", "platform",
			"lastmodifytimestamp", "origintype", "finished", "total", "itemId");
	private static final Set<String> LISTS = Set.of("category", "sourceCode");

	private static List<JSONObject> assets;
	private static IndexSearcher searcher;
	private static final Analyzer ANALYZER = new PerFieldAnalyzerWrapper(new KeywordAnalyzer(),
			Map.of("assetName", new CJKAnalyzer()));

	/** The assets the index holds, for the other services. */
	public static synchronized List<JSONObject> assets() throws Exception {
		if (assets == null) {
			JSONArray array = new JSONArray(Files.readString(StubServer.DATA.toPath().resolve("assets.json")));
			List<JSONObject> list = new ArrayList<JSONObject>();
			ByteBuffersDirectory directory = new ByteBuffersDirectory();
			IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(ANALYZER));
			for (int i = 0; i < array.length(); i++) {
				JSONObject asset = array.getJSONObject(i);
				list.add(asset);
				writer.addDocument(document(asset, i));
			}
			writer.close();
			searcher = new IndexSearcher(DirectoryReader.open(directory));
			assets = list;
		}
		return assets;
	}

	private static Document document(JSONObject asset, int n) {
		Document doc = new Document();
		doc.add(new StoredField("n", n));
		for (String name : asset.keySet()) {
			String value = asset.optString(name);
			if (LONGS.contains(name)) {
				doc.add(new LongPoint(name, asset.optLong(name)));
				doc.add(new NumericDocValuesField(name, asset.optLong(name)));
				doc.add(new StringField(name, value, Field.Store.NO));
			} else if ("vote".equals(name)) {
				doc.add(new DoublePoint(name, asset.optDouble(name)));
				doc.add(new DoubleDocValuesField(name, asset.optDouble(name)));
			} else if ("assetName".equals(name)) {
				doc.add(new TextField(name, value, Field.Store.NO));
			} else {
				for (String part : LISTS.contains(name) ? value.split(",")
						: name.startsWith("personnel") ? value.split("/") : new String[] { value }) {
					doc.add(new StringField(name, part.toLowerCase(), Field.Store.NO));
				}
			}
		}
		return doc;
	}

	private static Query parse(String text) throws Exception {
		QueryParser parser = new QueryParser("assetName", ANALYZER) {
			@Override
			protected Query getRangeQuery(String field, String from, String to, boolean fromIncl, boolean toIncl)
					throws org.apache.lucene.queryparser.classic.ParseException {
				if ("vote".equals(field)) {
					return DoublePoint.newRangeQuery(field, from == null ? Double.NEGATIVE_INFINITY : Double.parseDouble(from),
							to == null ? Double.POSITIVE_INFINITY : Double.parseDouble(to));
				}
				if (LONGS.contains(field)) {
					return LongPoint.newRangeQuery(field, from == null ? Long.MIN_VALUE : Long.parseLong(from),
							to == null ? Long.MAX_VALUE : Long.parseLong(to));
				}
				return super.getRangeQuery(field, from, to, fromIncl, toIncl);
			}
		};
		// Terms without an operator must all match here, while Solr's standard query parser joins
		// them with OR unless q.op or the schema sets AND; q.op itself is ignored.
		parser.setDefaultOperator(QueryParser.Operator.AND);
		parser.setAllowLeadingWildcard(true);
		return "*:*".equals(text.trim()) ? new MatchAllDocsQuery() : parser.parse(text);
	}

	/** The assets that match q and every fq, in the order of sort ("field asc|desc, ..."), from start, at most rows. */
	public static String select(String q, List<String> fqs, String sort, int start, int rows) throws Exception {
		assets();
		BooleanQuery.Builder query = new BooleanQuery.Builder();
		query.add(parse(q == null ? "*:*" : q), BooleanClause.Occur.MUST);
		for (String fq : fqs) {
			query.add(parse(fq), BooleanClause.Occur.FILTER);
		}
		List<SortField> fields = new ArrayList<SortField>();
		if (sort != null && !sort.isBlank()) {
			for (String key : sort.split(",")) {
				String[] parts = key.trim().split("\\s+");
				boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
				fields.add(new SortField(parts[0], "vote".equals(parts[0]) ? SortField.Type.DOUBLE : SortField.Type.LONG, desc));
			}
		}
		// Hits are ordered only by the sort fields given and then by index order, never by
		// relevance score, so without a sort parameter the order of assets.json is kept where Solr
		// would sort by score descending.
		fields.add(new SortField(null, SortField.Type.DOC));
		Query built = query.build();
		int numFound = searcher.count(built);
		// With rows=0 and start=0 this still fetches one hit and the loop below writes it out,
		// unlike Solr, which then answers numFound with no documents.
		ScoreDoc[] hits = searcher.search(built, Math.max(1, start + rows), new Sort(fields.toArray(new SortField[0]))).scoreDocs;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n"
				+ "<lst name=\"responseHeader\"><int name=\"status\">0</int><int name=\"QTime\">0</int></lst>\n"
				+ "<result name=\"response\" numFound=\"" + numFound + "\" start=\"" + start + "\">\n");
		for (int i = start; i < hits.length; i++) {
			JSONObject asset = assets.get(searcher.storedFields().document(hits[i].doc).getField("n").numericValue().intValue());
			xml.append("<doc>");
			for (String name : asset.keySet()) {
				String type = LONGS.contains(name) ? "long" : "vote".equals(name) ? "double" : "str";
				xml.append('<').append(type).append(" name=\"").append(name).append("\">")
						.append(escape(asset.optString(name))).append("</").append(type).append('>');
			}
			xml.append("</doc>\n");
		}
		return xml.append("</result>\n</response>\n").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public void handle(Request request) throws Exception {
		Map<String, List<String>> params = request.params("UTF-8");
		String start = request.param("start");
		String rows = request.param("rows");
		// Parameters other than q, fq, sort, start and rows, such as fl or wt, are ignored, so
		// every field of each asset always comes back in XML, while Solr honours them.
		request.xml(select(request.param("q"), params.getOrDefault("fq", List.of()), request.param("sort"),
				start == null ? 0 : Integer.parseInt(start), rows == null ? 10 : Integer.parseInt(rows)));
	}

	/** The ranking: the best-voted type-0 assets of a type, of one origin type (0 for all). */
	static class Ranking implements StubServer.Handler {
		public void handle(Request request) throws Exception {
			List<String> fqs = new ArrayList<String>(Arrays.asList("assetType:" + request.param("type"), "type:0"));
			if (!"0".equals(request.param("originType"))) {
				fqs.add("origintype:" + request.param("originType"));
			}
			request.xml(select("*:*", fqs, "vote desc", 0, Integer.parseInt(request.param("size"))));
		}
	}

	/** The system configuration: the video sites, from stubs/data/sites.json. */
	static class Configs implements StubServer.Handler {
		public void handle(Request request) throws Exception {
			request.json(Files.readString(StubServer.DATA.toPath().resolve("sites.json")));
		}
	}

	/** Every picture is the one placeholder poster. */
	static class Pictures implements StubServer.Handler {
		public void handle(Request request) throws Exception {
			request.reply(200, "image/png", Files.readAllBytes(StubServer.DATA.toPath().resolve("poster.png")));
		}
	}
}
