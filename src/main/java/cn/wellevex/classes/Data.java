/*
 * Talks to a SOAP web service for login, data backup, fish-port features and location sharing, and
 * keeps account results in StaticClass.stHelper settings. Every remote call goes through
 * LoadDataByService. It wraps named string parameters in a SOAP 1.0 request for a .NET service and
 * returns the response text, or a JSON string with result fail on error or on an empty reply. ini
 * reads the stored flag, then on a background thread checks the service, logs in, and either pulls
 * or pushes point and tracker data. The public methods call the service on the caller's thread and
 * parse the reply as JSON.
 */
package cn.wellevex.classes;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/* Data.java
和远程数据执行
 */
public class Data {

    static String tag="Data";

    /**
     * 初始化
     * @param c
     * @param type 0 同步，1 上传
     */
    public static void ini(final Context c,final int type){
        try{

            String data = StaticClass.stHelper.getSetting("flag");

            // With no bound account, an empty flag is saved and the service is not contacted.
            if(data==null||data.equalsIgnoreCase("")){
                StaticClass.stHelper.putSetting("flag","");
                return;
            }
            StaticClass.flag=data;

            if(data.equalsIgnoreCase("")){
                return;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // Stops quietly unless the service answers with the text true.
                        if(!check()) {
                            return;
                        }

                        // Login runs first, so the membership settings are refreshed even when the
                        // sync or upload that follows fails on its own.
                        login();

                        if(type==0){
                            sync();
                        }else if(type==1){
                            upload();
                        }

                    }catch (Exception e){
                        Logs.addLog(tag,e);
                    }
                }
            }).start();

        }catch (Exception e){
            Logs.addLog(tag,e);
        }
    }

    /**
     * 检查服务
     * @return
     */
    private static boolean check(){
        try{

            List<Param> params=new ArrayList<Param>();

            String result=LoadDataByService("Check",params);
            // The comparison ignores case, so True also passes; the fail JSON from
            // LoadDataByService does not.
            if(result.equalsIgnoreCase("true")){
                return true;
            }else {
                return false;
            }

        }catch (Exception e){
            Logs.addLog(tag,e);
        }

        return false;
    }

    /**
     * 登录
     */
    private static void login(){
        try{

            List<Param> lstParams=new ArrayList<Param>();

            lstParams.add(new Param("flag",StaticClass.flag));
            lstParams.add(new Param("device",StaticClass.device));

            String c=LoadDataByService("Login",lstParams);

            JSONObject object=new JSONObject(c);
            // On a fail reply, or a reply without a result key (which throws and is logged), the
            // stored membership values stay unchanged.
            if(object.getString("result").equalsIgnoreCase("success")){

                // The values are stored as strings; vip() later parses effectdate as yyyy-MM-dd.
                StaticClass.stHelper.putSetting("isvip",object.getString("isvip"));
                StaticClass.stHelper.putSetting("issuper", object.getString("issuper"));
                StaticClass.stHelper.putSetting("effectdate",object.getString("effectdate"));

            }

        }catch (Exception e){
            Logs.addLog(tag,e);
        }
    }

    /**
     * 上传数据
     */
    private static void upload(){
        try{

            String data_tracker=StaticClass.stHelper.getSetting("data_tracker");
            String data_point=StaticClass.stHelper.getSetting("data_point");

            List<Param> lstParams=new ArrayList<Param>();

            lstParams.add(new Param("flag", StaticClass.flag));
            // Both data sets are sent as the stored strings, without being parsed; the flag
            // identifies the account.
            lstParams.add(new Param("pointdata",data_point));
            lstParams.add(new Param("trackerdata",data_tracker));

            LoadDataByService("UploadData",lstParams);

        }catch (Exception e){
            Logs.addLog(tag,e);
        }
    }


    /**
     * 同步轨迹点数据回来，以远程为准
     */
    private static void sync(){
        try{

            List<Param> lstParams=new ArrayList<Param>();
            lstParams.add(new Param("flag",StaticClass.flag));

            String c=LoadDataByService("SyncData",lstParams);

            JSONObject object=new JSONObject(c);
            // Local point and tracker data are replaced only when result is success; on any other
            // reply, local data stays as it was.
            if(object.getString("result").equalsIgnoreCase("success")){
                StaticClass.stHelper.putSetting("data_point", object.getString("pointdata"));
                StaticClass.stHelper.putSetting("data_tracker", object.getString("trackerdata"));
            }

        }catch (Exception e){
            Logs.addLog(tag,e);
        }
    }

    /**
     * 判断vip是否可用
     * @return true vip可用
     */
    public static boolean vip(){
        boolean result=false;

        try{

            String effectdate=StaticClass.stHelper.getSetting("effectdate");

            if(effectdate.equalsIgnoreCase("")){
                return false;
            }

            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
            // The parsed date is midnight at the start of that day in the device time zone.
            Date date1=sdf.parse(effectdate);

            long t1=date1.getTime();
            Date date=new Date();
            long t2=date.getTime();

            // Only a date strictly after now counts. On the effect day itself, t1 is that
            // morning's midnight and already earlier than now, so the result is false.
            if(t1>t2){
                return true;
            }else if(t1<t2){
                return false;
            }else {
                return false;
            }

        }catch (Exception e){
            Logs.addLog(tag,e);
        }

        // A missing or unparsable effectdate ends here after being logged, and returns false.
        return result;
    }

    /**
     * 判断手机号码是否有效
     * @return
     */
    public static boolean checkTel()
    {
        boolean result=false;
        try{
            String zhengze = "1[0-9][0-9]\\d{8}";
            Pattern p = Pattern.compile(zhengze);
            // The whole flag must match: 11 digits beginning with 1.
            result=Pattern.matches(zhengze, StaticClass.flag);
        }catch (Exception e){
            Logs.addLog(tag,e);
        }
        return result;
    }

    /**
     * 读取服务数据，只针对Service中返回结果为字符串的数据
     */
    private static String LoadDataByService(String name, List<Param> lstParams) {
        String result="";
        try {

            String _namespace = "http://tempuri.org/";

            String SOAP_ACTION = _namespace + name;
            SoapObject rpc = new SoapObject(_namespace,name);

            // 设置参数
            if (lstParams.size() > 0) {
                for (Param param : lstParams) {
                    rpc.addProperty(param.name,param.data);
                }
            }

            // 创建SoapSerializationEnvelope 对象，同时指定Soap 版本号
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER10);

            envelope.bodyOut = rpc;
            // 设置是否调用的是.Net开发的WebService
            envelope.dotNet = true;
            // 等价于envelope.bodyOut = rpc;
            envelope.setOutputSoapObject(rpc);
            // The service address can be overridden by the finelocation.service system property.
            String serviceAddress=System.getProperty("finelocation.service", "https://service.example/webserver/apiservice.asmx");
            HttpTransportSE transport = new HttpTransportSE(serviceAddress);

            try {
                // 调用WebService
                transport.call(SOAP_ACTION, envelope);

            } catch (Exception e) {
                e.printStackTrace();
                // The outer catch answers with the fail JSON.
                throw e;
            }

            // 获取返回的结果
            result=envelope.getResponse().toString();

        } catch (Exception e) {
            Logs.addLog(tag,e);
            // Any failure, including the rethrown transport error, becomes a fail JSON, so callers
            // can always parse the result.
            result="{\"result\":\"fail\",\"reasion\":\"error\"}";

        }

        // An empty response is also turned into fail JSON.
        if(result.equalsIgnoreCase("")||result==null){
            result="{\"result\":\"fail\",\"reasion\":\"data isnull\"}";
        }

        return result;

    }
    
    //region 渔港
    
    // 我的渔港
    public static JSONObject fishportMy(){
        // The call blocks the calling thread until the service replies.
        JSONObject object=null;
        try {
            List<Param> lstParams=new ArrayList<Param>();
            lstParams.add(new Param("flag", StaticClass.flag));
            String result=LoadDataByService("FishPortMy",lstParams);
            // Returns null only when the reply is not valid JSON. A failed call still returns an
            // object whose result is fail.
            object=new JSONObject(result);
            
        }catch (Exception e){
            Logs.addLog(tag, e);
        }
        
        return object;
    }
    
    // 区域内渔港
    public static JSONObject fishportArea(double lat1,double lng1,double lat2,double lng2){
        JSONObject object=null;
        try {
            List<Param> lstParams=new ArrayList<Param>();
            lstParams.add(new Param("lat1",""+lat1));
            lstParams.add(new Param("lng1","" + lng1));
            lstParams.add(new Param("lat2","" + lat2));
            lstParams.add(new Param("lng2","" + lng2));
            String result=LoadDataByService("FishPortArea",lstParams);
            object=new JSONObject(result);

        }catch (Exception e){
            Logs.addLog(tag,e);
        }

        return object;
    }
    
    // 点赞
    public static JSONObject fishportZan(int fishPortId,boolean zan){
        JSONObject object=null;
        try {
            List<Param> lstParams=new ArrayList<Param>();
            lstParams.add(new Param("flag", StaticClass.flag));
            lstParams.add(new Param("fishportid","" + fishPortId));
            // The boolean is sent as the text true or false.
            lstParams.add(new Param("zan",""+zan));
            String result=LoadDataByService("FishPortZan",lstParams);
            object=new JSONObject(result);

        }catch (Exception e){
            Logs.addLog(tag,e);
        }

        return object;
    }
    
    // 点赞状态
    public static JSONObject fishportZanState(int fishPortId){
        JSONObject object=null;
        try {
            List<Param> lstParams=new ArrayList<Param>();
            lstParams.add(new Param("flag", StaticClass.flag));
            lstParams.add(new Param("fishportid","" + fishPortId));
            String result=LoadDataByService("FishPortZanState",lstParams);
            object=new JSONObject(result);

        }catch (Exception e){
            Logs.addLog(tag,e);
        }

        return object;
    }

    // 添加渔港
    public static JSONObject fishportAdd(String name,String info,double lat,double lng){
        JSONObject object=null;
        try {
            List<Param> lstParams=new ArrayList<Param>();
            lstParams.add(new Param("flag", StaticClass.flag));
            lstParams.add(new Param("name",name));
            lstParams.add(new Param("info",info));
            lstParams.add(new Param("lat",""+lat));
            lstParams.add(new Param("lng",""+lng));
            String result=LoadDataByService("FishPortAdd",lstParams);
            object=new JSONObject(result);

        }catch (Exception e){
            Logs.addLog(tag,e);
        }

        return object;
    }

    // 修改渔港
    public static JSONObject fishportUpdate(int fishPortId,String name,String info,double lat,double lng){
        JSONObject object=null;
        try {
            List<Param> lstParams=new ArrayList<Param>();
            lstParams.add(new Param("flag", StaticClass.flag));
            lstParams.add(new Param("fishportid","" + fishPortId));
            lstParams.add(new Param("name",name));
            lstParams.add(new Param("info",info));
            lstParams.add(new Param("lat",""+lat));
            lstParams.add(new Param("lng",""+lng));
            String result=LoadDataByService("FishPortUpdate",lstParams);
            object=new JSONObject(result);

        }catch (Exception e){
            Logs.addLog(tag,e);
        }

        return object;
    }

    // 删除渔港
    public static JSONObject fishportDelete(int fishPortId){
        // Only the account flag and the port id are sent; the reply object reports the outcome.
        JSONObject object=null;
        try {
            List<Param> lstParams=new ArrayList<Param>();
            lstParams.add(new Param("flag", StaticClass.flag));
            lstParams.add(new Param("fishportid",""+fishPortId));
            String result=LoadDataByService("FishPortDelete",lstParams);
            object=new JSONObject(result);

        }catch (Exception e){
            Logs.addLog(tag,e);
        }

        return object;
    }

    //endregion

    // 分享位置
    public static JSONObject shareLocation(String groupname,String name,double lat,double lng){
        // The location is sent under the given group and display name, with coordinates converted
        // to text the same way as the fish-port calls.
        JSONObject object=null;
        try {
            List<Param> lstParams=new ArrayList<Param>();
            lstParams.add(new Param("flag", StaticClass.flag));
            lstParams.add(new Param("groupname",groupname));
            lstParams.add(new Param("name",name));
            lstParams.add(new Param("lat",""+lat));
            lstParams.add(new Param("lng",""+lng));
            String result=LoadDataByService("ShareLocation",lstParams);
            object=new JSONObject(result);

        }catch (Exception e){
            Logs.addLog(tag,e);
        }

        return object;
    }

    /**
     * 参数类，支持String类型的参数传递
     */
    private static class Param{
        public Param(String name,String data){
            this.name=name;
            this.data=data;
        }

        public String name = "";
        public String data = "";
    }

}
