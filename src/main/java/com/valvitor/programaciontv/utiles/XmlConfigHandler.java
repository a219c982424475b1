/*
 * Reads a configuration XML document as a SAX handler that looks only at the attributes of each
 * start element and ignores element names. An element's kind is decided by which attribute it
 * carries, checked in this order: DirBaseBig sets the two channel base directories,
 * DirHistogramaPopular sets the four histogram paths, and nombre creates a channel. A channel's
 * URL joins the current base directory to its dirCad, so the base-directory element must come
 * before the channel elements in the document. Channels go into this handler's own list when
 * toHome is set, and otherwise into the shared Home.canales list.
 */
package com.valvitor.programaciontv.utiles;

import android.content.Context;

import com.valvitor.programaciontv.Home;
import com.valvitor.programaciontv.R;
import com.valvitor.programaciontv.modelo.ChannelInfo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XmlConfigHandler extends DefaultHandler {
    
    private boolean toHome = false;
    /**
     * Scratch value reused by each attribute lookup below; null means the attribute was absent.
     */
    private String lastValue="";
    private ChannelInfo currentChannel;
    /**
     * Both stay empty until a DirBaseBig element is seen, so channels listed earlier get a URL
     * equal to dirCad alone.
     */
    private String bigDir="";
    private String smallDir="";
    private String fullDir = "";
    private String popularDir = "";
    private String popularBaseDir = "";
    private String fullBaseDir = "";
    /**
     * Filled only when toHome is true; otherwise it stays empty.
     */
    private ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>();

	private Context context;
    
    /**
     * Leaves toHome false, so parsed channels are appended to Home.canales.
     */
    public XmlConfigHandler(Context context) {
    	this.context=context;
   }
    
    public XmlConfigHandler(Context context, boolean toHome) {
    	this.context=context;
    	this.toHome=toHome;
   }
    
    public ArrayList<ChannelInfo> getChannels() {
        return channels;
    }
    
    public String getFullBaseDir() {
        return fullBaseDir;
    }
    public String getPopularBaseDir() {
        return popularBaseDir;
    }
    public String getFullDir() {
        return fullDir;
    }
    public String getPopularDir() {
        return popularDir;
    }
   
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        
        
        
        
        // An element carrying both DirBaseBig and nombre is treated only as the base-directory
        // element, because the branches are exclusive.
        lastValue=attributes.getValue("DirBaseBig");
        if(lastValue!=null){
        	bigDir=lastValue;
        	smallDir= attributes.getValue("DirBaseSmall");
        }else{
            
            lastValue=attributes.getValue("DirHistogramaPopular");
            if(lastValue!=null){
            	popularDir=lastValue;
            	// Each of these becomes null when its attribute is missing from the element.
            	popularBaseDir= attributes.getValue("DirBaseHistogramaPopular");
            	fullDir= attributes.getValue("DirHistogramaCompleto");
            	fullBaseDir= attributes.getValue("DirBaseHistogramaCompleto");
            }else{
                lastValue=attributes.getValue("nombre");
                if(lastValue!=null){
	                 
	            	currentChannel = new ChannelInfo();
	            	currentChannel.setChannelName(lastValue);
	            	
	            	// The type attribute is required, because getValue returns null when it is
	            	// absent and calling equalsIgnoreCase on that null throws, which aborts the
	            	// parse. For example, bigDir "base/" and dirCad "c1.html" give the URL
	            	// "base/c1.html".
	            	if(attributes.getValue("type").equalsIgnoreCase("big")){
	            		currentChannel.setUrl(bigDir+attributes.getValue("dirCad"));
	    	        	
	            	}else{
	            		// A type other than big or small leaves the channel URL unset while still
	            		// adding the channel.
	            		if(attributes.getValue("type").equalsIgnoreCase("small")){
		            		currentChannel.setUrl(smallDir+attributes.getValue("dirCad"));
	            		}
	            	}
	            	//Recogemos la direccion del icono
		        	currentChannel.setIconUrl(context.getResources().getString(R.string.urlIconos)+attributes.getValue("dirIcon"));
		        	currentChannel.setType(attributes.getValue("type"));
		        	//Recogemos los valores del color del Canal
		        	currentChannel.setPrimaryColor(attributes.getValue("color1"));
		        	currentChannel.setAccentColor(attributes.getValue("color2"));
		        	currentChannel.setSecondaryColor(attributes.getValue("colorTexto"));
		        	
	            	//añadimos el canal
	            	if(toHome){
	            		// Holds the same object that currentChannel refers to, and the next nombre
	            		// element replaces that reference with a new instance.
	            		channels.add(currentChannel);
	            	}else{
	            		Home.canales.add(currentChannel);
	            	}
                }
            }
        }
    }
}
