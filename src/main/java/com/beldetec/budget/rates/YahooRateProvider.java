/*
 * Requests rates for all requested currencies against baseCode in one query to the URL in
 * preference YAHOO_RATES_URL. It then saves each returned rate through saveRate. Unlike the other
 * providers, it accepts any base currency and builds the pair list itself. The result is the
 * number of stored rates that changed.
 */
package com.beldetec.budget.rates;

import android.preference.PreferenceManager;

import com.beldetec.budget.MainActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class YahooRateProvider extends RateProviderBase {	
	public YahooRateProvider(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public int fetchRates(final HashMap<Long, String> codesToIds, String baseCode, boolean silent) throws IOException {
    	this.silent = silent;
		int updated = 0;
		long modified = (new Date()).getTime();
		
		// Builds a quoted, comma-separated pair list: codes USD and EUR with base RUB give
		// 'USDRUB','EURRUB'. The pairs follow the map's iteration order.
		StringBuilder pairs = new StringBuilder();
		for (Map.Entry<Long, String> entry : codesToIds.entrySet()) {
			if(pairs.length() > 0) {
				pairs.append(",");
			}
			
			String code = entry.getValue();
			pairs.append("'");
			pairs.append(code);
			pairs.append(baseCode);
			pairs.append("'");
		}
		
		// The query is already URL-encoded: %20 is a space, and %28 and %29 are the parentheses
		// around the pair list.
		String query = "select%20*%20from%20yahoo.finance.xchange%20where%20pair%20in%20%28" + 
			pairs.toString() + "%29&env=store://datatables.org/alltableswithkeys";
		URL url = new URL(PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("YAHOO_RATES_URL", "http://query.yahooapis.com/v1/public/yql") + "?q=" + query);
		
		URLConnection yc = url.openConnection();
        // Connection failures escape as IOException rather than as the parsing-error message.
        BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()));
        StringBuilder responseStrBuilder = new StringBuilder();
        try{
	        int inStr;
	        while((inStr = in.read()) != -1){
	        	responseStrBuilder.append((char)inStr);
	        }
	        
	        String response = responseStrBuilder.toString();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    		DocumentBuilder db = dbf.newDocumentBuilder();
    		ByteArrayInputStream is = new ByteArrayInputStream(response.getBytes("UTF-8"));
    		Document doc = db.parse(is);
    		
    		doc.getDocumentElement().normalize();
    		NodeList nodes = doc.getDocumentElement().getElementsByTagName("rate");
    		
    		for(int i = 0; i < nodes.getLength(); i++) {
    			Node node = nodes.item(i);
    			String rate = null;
    			String code = null;
				NodeList childNodes = node.getChildNodes();
				for(int j = 0; j < childNodes.getLength(); j++) {
					Node child = childNodes.item(j);
					if("Name".equals(child.getNodeName())) {
						// The Name text is split on a slash and its first part is taken as the
						// code, so "USD/RUB" gives USD.
						code = child.getTextContent().split("/")[0];
					} else if("Rate".equals(child.getNodeName())) {
						rate = child.getTextContent();
					}
				}
				
				// Rates that are missing or reported as N/A are skipped.
				if(rate != null && !"N/A".equalsIgnoreCase(rate.trim())) {
					Long idSelectedCur = null; 
					for (Map.Entry<Long, String> entry : codesToIds.entrySet()) {
						if (entry.getValue().equalsIgnoreCase(code)) {
							idSelectedCur = entry.getKey();
							break;
						}
					}
					// A pair whose code matches no requested currency is ignored.
					if (idSelectedCur != null) {
						updated += saveRate(modified, rate, code, idSelectedCur);
					}
				}
    		}	    		
        }catch(Exception e){
            // Any failure ends the loop, but rates saved earlier stay saved and are still counted.
            activity.showMessageOnUiThread("Currency rates parsing error. " + e.getMessage());
        }
                
        return updated;
	}
}
