/*
 * Fetches the daily RUB rate list from the URL in preference CBR_RATES_URL, which has a built-in
 * default, and stores a rate for each requested currency it finds. fetchRates downloads the whole
 * XML and reads the CharCode, Value and Nominal of every Valute element. It scales the value to
 * one unit and hands it to saveRate in RateProviderBase, which writes only rates that changed. The
 * return value counts those changed rates.
 */
package com.beldetec.budget.rates;

import android.preference.PreferenceManager;

import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CbrRateProvider extends RateProviderBase {	
	public CbrRateProvider(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public int fetchRates(final HashMap<Long, String> codesToIds, String baseCode, boolean silent) throws IOException {
    	this.silent = silent;
		int updated = 0;
    	if(!"RUB".equals(baseCode)) {			
    		postStatus(activity.getString(R.string.wrong_currancy_rate_provider) + " RUB");
    	} else {
			// Every rate saved in this run shares one timestamp, so all history rows from a single
			// fetch carry the same modified time.
			long modified = (new Date()).getTime();

			URL url = new URL(PreferenceManager.getDefaultSharedPreferences(activity)
					.getString("CBR_RATES_URL", "http://www.cbr.ru/scripts/XML_daily.asp"));
			
			URLConnection yc = url.openConnection();
	        // This line is outside the try, so a connection failure reaches the caller as
	        // IOException rather than as a parsing error.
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
	    		NodeList nodes = doc.getDocumentElement().getElementsByTagName("Valute");
	    		
	    		for(int i = 0; i < nodes.getLength(); i++) {
	    			Node node = nodes.item(i);
	    			if(node.getNodeType() == Node.ELEMENT_NODE) {
	    				Element element = (Element) node;
	    				String code = null;
	    				NodeList codeNodeList = element.getElementsByTagName("CharCode");
	    				if(codeNodeList.getLength() > 0) {
	    					Node textNode = codeNodeList.item(0);
	    					code = textNode.getTextContent();
	    				}
	    				
	    				String value = null;
	    				NodeList valueNodeList = element.getElementsByTagName("Value");
	    				if(valueNodeList.getLength() > 0) {
	    					Node textNode = valueNodeList.item(0);
	    					value = textNode.getTextContent();
	    					// The list uses a decimal comma, which BigDecimal cannot parse.
	    					value = value.replaceAll(",", ".");
	    					NodeList nominalNodeList = element.getElementsByTagName("Nominal");
	    					if(nominalNodeList.getLength() > 0) {
	    						String nominal = nominalNodeList.item(0).getTextContent().replaceAll(",", ".").trim();
	    						// Value is quoted per Nominal units, so dividing gives the rate
	    						// for one unit: a Value of 12,3456 with a Nominal of 10 becomes
	    						// 1.23456.
	    						value = new BigDecimal(value.trim()).divide(new BigDecimal(nominal), MathContext.DECIMAL64).toPlainString();
	    					}
	    				}
	    				
	    				// A Valute with no code or no value is skipped. The code is matched
	    				// ignoring case, and only the first matching id is updated.
	    				if(code != null && value != null) {
	    					for(Map.Entry<Long, String> entry : codesToIds.entrySet()) {
	    						if(entry.getValue().equalsIgnoreCase(code)) {
	    							Long idSelectedCur = entry.getKey();
	    							updated += saveRate(modified, value, code, idSelectedCur);
	    							break;
	    						}
	    					}
	    				}
	    			}
	    		}	    		
	        }catch(Exception e){
	            // Any failure ends the loop, but rates saved before it stay saved and are still
	            // counted. The message is shown even when silent.
	            activity.showMessageOnUiThread("Currency rates parsing error. " + e.getMessage());
	        }			
    	}
                
        return updated;
	}
}
