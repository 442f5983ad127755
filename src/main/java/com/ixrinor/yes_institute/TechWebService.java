package com.ixrinor.yes_institute;

import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class TechWebService {

    // Namespace of the Webservice - can be found in WSDL
    private static String NAMESPACE = "http://tempuri.org/";
    // Webservice URL - WSDL file location
    private static String URL = new ParameterClass().CAP_server_url_webservice;
    // SOAP Action URI again Namespace + Web method name
    private static String SOAP_ACTION = NAMESPACE;
    /*
 *Reusable Method to Invoke Webservice using ksoap2 API
 */
    public static SoapObject invokeWebSer(ArrayList<ParameterClass> list, String METHOD_NAME) {
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        for (int i = 0; i < list.size(); i++) {
            PropertyInfo param1 = new PropertyInfo();
            param1.setName(list.get(i).ParamName);
            param1.setValue(list.get(i).ParamValue);
            param1.setType(list.get(i).ParamType);
            request.addProperty(param1);
        }
        URL= list.get(0).CAP_server_url_webservice;
        // Create a envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Set envelope properties
        envelope.dotNet = true;// Important step to set for seriazabale classes else only pimitive classes work

        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);


        try {
            androidHttpTransport.call(SOAP_ACTION + METHOD_NAME, envelope);
            try {

                request = (SoapObject) envelope.getResponse();

            }catch (Exception e){
                request = (SoapObject) envelope.bodyIn;
            }

        } catch (Exception e) {
            e.printStackTrace();
            request = null;
        }
        return request;
    }
}
