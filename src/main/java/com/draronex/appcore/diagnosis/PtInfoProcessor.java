/*
 * Answers information queries from the diagnostic VM. It reads a type flag and a characteristic
 * byte array from the message body, then builds a reply: either raw bytes, or a string appended to
 * the encoded characteristic bytes. That reply becomes the message body and is sent straight back.
 * Types 2 and 12 instead post an empty code-100 message to the front end and keep the message, and
 * onUserInput with key 65530 later answers it with the user's string. Two static type values are
 * shared by every instance and feed the type-0 reply.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.DateTimeUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.IPUtils;
import com.draronex.diagnostic.fwcom.SharedPreferencesHelper;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.diagnostic.fwcom.vci.IVCIChannel;
import com.draronex.legacycore.SharedMessage;
import com.draronex.settings.AdasProfile;
import com.draronex.settings.ProductDecouplingProfileStorage;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 说    明：公共信息处理
 */

public class PtInfoProcessor extends DiagnosisProcessor {

	protected PtInfoProcessor(ProcessorContext context, int ptType) {
		super(context, ptType);
	}

	/**
	 * A negative value means unset; the type-0 reply then falls back to the expert type.
	 */
	private static int mTDS900Type=-1;

	public static int getTDS900Type() { return mTDS900Type; }

	public static void setTDS900Type(int iType) {
		mTDS900Type=iType;
	}

	/**
	 * Static like the TDS900 type, so a value set anywhere is seen by every instance; it defaults
	 * to 0.
	 */
	private static int mExpertType;

	public static void setExpertType(int iType) {
		mExpertType=iType;
	}

	public static int getExpertType() {
		return mExpertType;
	}

	@Override
	protected void onEnter(int ptFrom) {
	}

	@Override
	protected void onExit(int ptTo) {
	}

	/**
	 * Kept so onUserInput can reply on the message that arrived for type 2 or 12; it stays null
	 * until such a message is processed.
	 */
	private SharedMessage lastSharedMessage;
	private String strRet="";
	@Override
	protected void onProcess(DAVMServiceClient davmClient, SharedMessage sharedMessage, DAVMNotification davmNotification) {
		// Default selected index for the reply; type 16 overrides it with 1 and unknown types with
		// 0.
		sharedMessage.getHeader().getFixedHeader().setSelectedIndex(65530);

		ByteUtils.Finder f=new ByteUtils.Finder();
		f.setSource(sharedMessage.getBody(),sharedMessage.getBodyIndex());

		byte[] ret=null;

		try{
			// Body layout: type flag byte, one skipped byte, an array of characteristic bytes, and
			// a prompt C string that is read and discarded. Type-specific arguments follow: a
			// short for 13, or a count and names for 14.
			byte btypeFlag=f.nextByte();
			f.nextByte();

            // These bytes are echoed back in front of string replies unless case 5 or 14 replaces
            // them.
            byte[] raBytes=f.nextArray();//特征字
			f.nextCString("UTF-8");//提示字

			strRet="";

			switch(btypeFlag)
			{
				case 3:
				{
					if (getContext().getCurrentPackage() != null)
						strRet=getContext().getCurrentPackage().getVersionName();
				}
				break;
				case 9:
				{
					strRet=AppUtils.getVersionCode(getContext().getContext())+"";
				}
				break;
				case 7:
				{
					ret = new byte[1];
					ret[0] = (byte)getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getNetportType();

				}
				break;
				case 8:
				{
					ret=new byte[1];
					Boolean nativeStream = getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getSupportNewStream();
					if(nativeStream!=null && nativeStream)
						ret[0]=(byte)1;
					else
						ret[0]=(byte)0;
				}
				break;
				case 17:
				{
					//标记当前机型是否支持新版报告
					ret=new byte[1];
					Boolean newReport = getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getSupportNewReport();
					if(newReport!=null && newReport)
						ret[0]=(byte)1;
					else
						ret[0]=(byte)0;
				}
				break;
				case 4:
				{
					//标记当前机型是否支持KC501
					Boolean kc501 = getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getSupportKC501();
					if(kc501 !=null && kc501){
						// The reply is "0" only when KC501 is supported, the model starts with
						// I80PAD, and the login time is before the fixed cutoff; every other
						// combination gives "1".
						Boolean useNewIDataxApk = getContext().getApplicationSettings().getUserProfile().getModel().toUpperCase().startsWith("I80PAD");//此处对机型进行判断
						final String endDate = "2019-04-30 00:00:01";//登陆时间
						OperatingResult<LoginServiceResult> operatingResult = getContext().getApplicationContext().getSessionManager().getCurrentSession();
						// If there is no session or no creation time, the current time stands in
						// as the login time.
						Date loginTime = new Date();
						if(operatingResult!=null){
							LoginServiceResult serviceResult = operatingResult.Result;
							if(serviceResult!=null && serviceResult.CreateTime!=null){
                                loginTime = serviceResult.CreateTime;
                            }
						}
						Date negativeDate = DateTimeUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(endDate);

						// compareTo below zero means the login time is strictly earlier than the
						// cutoff.
						if(useNewIDataxApk&&loginTime.compareTo(negativeDate)<0){
							strRet = "0";
						}else{
							strRet = "1";
						}
					}else{
						strRet = "1";
					}
				}
				break;
				case 6:
				{
					//ADAS 是否已激活
					AdasProfile adasProfile = getContext().getApplicationContext().getAdasManager().getAdasActivationStatus();
					ret=new byte[1];
					if(adasProfile!=null && adasProfile.isActivate())
						ret[0]=(byte)1;
					else
						ret[0]=(byte)0;
				}
				break;
				case 23:
				{
					//0表示未联网
					//1表示已联网
					try{
						ret =new byte[1];
						ret[0]=(byte)(getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().isNetworkAvailable() ? 1 : 0);
					}
					catch(Exception e)
					{
						ret=new byte[1];
						ret[0]=(byte)0;
					}
				}
				break;
				case 1:
				{
					//*产品型号
					strRet=getDeviceModel();
					if("EDU91".equals(strRet))
						strRet="E2";
					if("H6 Pro II".equals(strRet))
						strRet="H6Pro";
					if("H6ProMaster II".equals(strRet))
						strRet="H6ProMaster";
					// Upper-cased unless the name contains "G2"; for example "H6 Pro II" maps to
					// "H6Pro" and then becomes "H6PRO".
					if(!strRet.contains("G2"))
						strRet=strRet.toUpperCase();
				}
				break;
				case 5:
				{
					//VCI 通道是否为USB（通道类型 1 或 8）
					raBytes =new byte[1];
					raBytes[0]=(byte)0;
					if(getContext().getVci()!=null)
					{
						IVCIChannel channel=getContext().getVci().getChannel();
						if(channel!=null&& (channel.getChannelType()== 1||channel.getChannelType()== 8))
							raBytes[0]=(byte)1;
					}
					else
						raBytes[0]=(byte)(-1);
				}
				break;
				case 13:
				{
					//app是否支持此消息
					int type= f.nextShort();
					ret=new byte[1];
					ret[0]=(byte)getAppSupportMessage(type);
				}
				break;

				case 14:
				{
					//获取当前诊断版编号
					int typeNum=f.nextShort();
					String[] nameList=new String[typeNum];
					for(int i=0;i<typeNum;i++)
					{
						nameList[i]=f.nextCString("UTF-8");
					}
					raBytes=ProductDecouplingProfileStorage.isDiagnosticSupportFunction(getContext()
                            .getApplicationContext().getEnvironmentBuilder().getEnvironment()
                            .getSettings().getUserProfile().getCulture(),nameList);//此处调用函数判断语言

				}
				break;
				case 19:
				{
					//*Android Version字符串
					strRet= DeviceCompat.getProductVersion();
				}
				break;
				case 16:
				{
					strRet=getVersionInfo();
					// Version info is answered with selected index 1 instead of the default 65530.
					sharedMessage.getHeader().getFixedHeader().setSelectedIndex(1);
				}
				break;

				case 21:
				{
					//eth0 的IP地址和掩码
					strRet=IPUtils.getIpAddrMaskForInterfaces("eth0");
				}
				break;

				case 24:
				{
					//*产品型号
					strRet=getDeviceModel();
				}
				break;

				case 2:
				case 12:
				{
					// No reply is sent now: the front end gets code 100 with an empty body, and
					// the early return skips reply assembly. onUserInput sends the answer later.
					getContext().getGlobalDiagnosticMessage().setBody("");
					getContext().getGlobalDiagnosticMessage().setCode(100);
					getContext().postDiagnosticMessageToFrontEnd();
					lastSharedMessage=sharedMessage;
					return;
				}
				// Type 18 leaves ret null and is excluded from assembly below, so the body is set
				// to null.
				case 18:
				{
				}
				break;
				case 0:
				{

					// Reply is {0, 1, t, t}, where t is the TDS900 type if it is non-negative and
					// the expert type otherwise; for example a TDS900 type of 3 gives {0,1,3,3}.
					ret = new byte[4];
					ret[0] = (byte)0x0;
					ret[1] = (byte)0x1;
					if (getTDS900Type() >= 0)
					{
						ret[2] = (byte)getTDS900Type();
						ret[3] = (byte)getTDS900Type();
					}
					else
					{
						ret[2] = (byte)getExpertType();
						ret[3] = (byte)getExpertType();
					}
				}
                break;
                default:
                {
                    //成功
                    sharedMessage.getHeader().getFixedHeader().setSelectedIndex(0);
                }
                break;
            }

            //拼接返回值
            if (0 != btypeFlag && 6 != btypeFlag && 7 != btypeFlag && 8 != btypeFlag && 13 != btypeFlag && 17 != btypeFlag && 18 != btypeFlag && 23 != btypeFlag)
            {
                byte[] c = ByteUtils.convertCBinary(raBytes);

                if (!TextUtils.isEmpty(strRet))
                {
                    byte[] strRets = ByteUtils.convertCStringBytes(strRet);
                    ret = new byte[strRets.length];

                    int pos = 0;

                    // For types 16 and 21 the string is sent on its own, without the encoded
                    // characteristic bytes in front.
                    if (12 != btypeFlag && 16 != btypeFlag && 21 != btypeFlag)
                    {
                        ret = new byte[c.length + strRets.length];
                        System.arraycopy(c, 0, ret, pos, c.length);
                        pos += c.length;
                    }

                    System.arraycopy(strRets, 0, ret, pos, strRets.length);
                }
                else
                {
                    // With an empty string the reply is the encoded characteristic bytes followed
                    // by a single zero byte.
                    ret = new byte[c.length + 1];
                    System.arraycopy(c, 0, ret, 0, c.length);
                    ret[0 + c.length] = (byte)0;
                }
            }

            sharedMessage.setBody(ret);
            sendSharedMessageToDAVM(sharedMessage);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmDummyServiceClient, SharedMessage sharedMessage, DummyDAVMNotification dummyDAVMNotification) {
        // The dummy path reuses the real handler; onProcess never reads the client or notification
        // arguments.
        onProcess(null,sharedMessage,null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        // Key 65530 answers a pending type 2 or 12 query with the first parameter as a C string.
        // It relies on lastSharedMessage having been set by onProcess.
        if(userInput.getKey()==65530)
        {
            //单字符串输入

            byte[] text=new byte[0];
            try {
                // If encoding fails, text stays empty and an empty body is sent.
                text = ByteUtils.convertCStringBytes(userInput.getParameters()[0]);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            byte[] b=new byte[text.length];

            int pos=0;

            System.arraycopy(text, 0, b, pos, text.length);

            lastSharedMessage.setBody(b);
            lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(65530);
            sendSharedMessageToDAVM(lastSharedMessage);
            return true;
        }
        return false;
    }



    /*
    * 获取app是否支持此消息
    *
    */
    private int getAppSupportMessage(int messageId)
    {
        // IDs 44, 47, 48 and 65535 always give 1; ID 10 gives 1 only when the model profile
        // reports native stream support; anything else gives 0.
        int iRet = 0;
        switch(messageId)
        {
            case 44:
            case 47:
            case 48:
            case 65535:
                iRet = 1;
                break;
            case 10:
                Boolean nativeStream = getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getSupportNativeStream();
                if(nativeStream!=null&&nativeStream)
                    iRet=1;
                break;
        }
        return iRet;
    }

    /*
    * 获取版本信息
    * */
    private String getVersionInfo()
    {
        // Builds a flat JSON object. VciType gets a "0x" prefix only when a stored value exists,
        // VciVersion becomes "-1" when unset, and the package keys are left out when there is no
        // current package.
        SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance().setFileName("Version");

        Map<String, String> result = new HashMap<>();
        result.put("DeviceName", DeviceCompat.getModel(getContext().getContext()));
        result.put("DeviceSN", DeviceCompat.getSerialNo(getContext().getContext()));
        result.put("AppVersion", AppUtils.getVerName(getContext().getContext()));
        result.put("UiVersion", getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getSettings().getUIPackage().getVersionName());

        String vciType = helper.get("vciType", "");
        result.put("VciType", (!TextUtils.isEmpty(vciType) ? "0x" : "") + vciType);
        result.put("VciVersion", String.valueOf(helper.get("vciVersion",-1)));

        result.put("OSVersion", DeviceCompat.getProductVersion());

        if (getContext().getCurrentPackage() != null) {
            result.put("PkgName", getContext().getCurrentPackage().getApplicationId());
            result.put("PkgVersion", getContext().getCurrentPackage().getVersionName());
        }

        return JSON.toJSONString(result);
    }

    /**
     * 获取机型 特殊化，当为Wild机型时，返回应用型号
     * */
    private String getDeviceModel(){
        // Wild devices report the application model instead of the hardware model.
        if (DeviceCompat.getDeviceType(getContext().getContext()) == DeviceCompat.DeviceType.Wild)
            return DeviceCompat.getApplicationModel(getContext().getContext());
        else
            return DeviceCompat.getModel(getContext().getContext());
    }

}
