/*
 * Parses a Solr XML response as SAX events, using asset and field to track its position. A doc
 * opens a new asset, and a named child inside it marks a field whose text is gathered until its
 * end tag. The doc's end stores the finished asset.
 */
package com.allavel.common;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import android.app.Application;
import android.content.Context;

/**
 * Reads Solr's standard XML answer into an AssetList: numFound as the total, each doc a VideoAsset.
 * Each asset read is kept in VideoAssetMap, where the detail screens find it by its key.
 */
public class AssetListSaxHandler extends DefaultHandler {

	private final Context context;
	private final AssetList assetList;
	private VideoAsset asset;
	private String field;
	private final StringBuilder text = new StringBuilder();

	public AssetListSaxHandler(Context context, AssetList assetList) {
		this.context = context;
		this.assetList = assetList;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("result".equals(qName)) {
			// A missing or non-numeric numFound leaves the total at 0.
			assetList.setTotalResultCount(ConvertUtil.NVL(attributes.getValue("numFound"), 0));
		} else if ("doc".equals(qName)) {
			asset = new VideoAsset();
		} else if (asset != null && attributes.getValue("name") != null) {
			field = attributes.getValue("name");
			// Reset for each field, since one builder is shared by all fields.
			text.setLength(0);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (field != null) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if ("doc".equals(qName)) {
			assetList.add(asset);
			VideoAssetMap.instance().put(asset, (Application) context.getApplicationContext());
			asset = null;
		} else if (field != null) {
			set(asset, field, text.toString());
			field = null;
		}
	}

	private static void set(VideoAsset asset, String name, String value) {
		// Names not listed here are ignored, and that property of the asset stays unset.
		switch (name) {
		case "id": asset.setAssetId(value); break;
		case "idx": asset.setAssetIdX(value); break;
		case "assetKey": asset.setAssetKey(value); break;
		case "assetType": asset.setAssetType(value); break;
		case "type": asset.setType(value); break;
		case "assetName": asset.setAssetName(value); break;
		case "pinyin": asset.setAssetPinyin(value); break;
		case "personnel1": asset.setAssetDirector(value); break;
		case "personnel2": asset.setAssetActor(value); break;
		case "year": asset.setAssetYear(value); break;
		case "category": asset.setCategory(value); break;
		case "vote":
			// A vote that is not a number leaves the asset's vote unchanged.
			try {
				asset.setVote(Double.parseDouble(value));
			} catch (NumberFormatException e) {
			}
			break;
		case "showTime": asset.setShowTime(value); break;
		case "finished": asset.setFinished(value); break;
		case "total": asset.setTotal(value); break;
		case "origin": asset.setOrigin(value); break;
		case "imageUrl": asset.setImageUrl(value); break;
		case "bigImageUrl": asset.setBigImageUrl(value); break;
		case "smallPhotoImageUrl": asset.setSmallPhotoImageUrl(value); break;
		case "description": asset.setAssetDescription(value); break;
		case "itemId": asset.setItemId(value); break;
		case "assetCode": asset.setAssetCode(value); break;
		case "source": asset.setAssetSource(value); break;
		case "sourceCode": asset.setAssetSourceCode(value); break;
		case "score": asset.setScore(value); break;
		}
	}
}
