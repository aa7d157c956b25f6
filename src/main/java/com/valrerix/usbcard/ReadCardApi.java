/*
 * Wraps four card-reader back ends behind one API: an H09 USB reader, a second USB reader driven
 * through CardAPI, and SPI and serial readers driven through nfc. startReadCard probes them in
 * that order, sets the one matching flag, and starts a polling thread. Every later card call then
 * branches on those flags in the same order. The polling thread runs all_card_read while
 * readCardThreadIsRunning and isFindCard are both true, and reports each new UID through the
 * Handler to the listener. Reporting a card clears isFindCard, so polling pauses until closeCard
 * or a USB attach sets it again.
 */
package com.valrerix.usbcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import hyzn.nfc;

import java.util.concurrent.Executors;

public class ReadCardApi {
	 private Context context;
	 private boolean isInit = false;
	 private volatile boolean readCardThreadIsRunning = false;
	 private volatile boolean isFindCard = false;
	 private boolean is_anticoll;
	 private boolean is_spi_reader = false;
	 private boolean is_h09_reader = false;
	 private boolean is_uart_reader = false;
	 private boolean is_h11_usb_reader = false;
	 private ReadCardListener readCardListener;
	 /**
	  * Last UID seen by the poller, used to skip repeat reports and passed as the UID to the nfc
	  * authenticate and sector calls. A 4-byte UID fills indexes 0 to 3; a 7-byte UID fills all
	  * seven.
	  */
	 byte[] card_tmp = new byte[7];
	 
	 /**
	  * Counts consecutive failed requests; see the failure branch of all_card_read for when it
	  * clears card_tmp.
	  */
	 int count_reqCardFaile;
	 /**
	  * 1 makes a 4-byte UID get reported as a decimal string; any other value reports hex.
	  */
	 int cardid_format;
	 /**
	  * 1 reverses the four UID bytes before the hex report; the decimal report ignores it.
	  */
	 int cardid_poloar;
	 
	 private static final int CARD_INIT_OK = 1;
	 private static final int CARD_INIT_FAIL = 2;
	 private static final int FIND_CARD_SUCCESS = 3;
	 private static final int UNKNOW_ERROR= 9001;
	 
	 public static final int TYPE_CARD_INIT_OK = 10000;
	 public static final int TYPE_CARD_INIT_FAIL = 10001;
	 public static final int TYPE_FIND_CARD_SUCCESS = 10002;
	 public static final int TYPE_UNKNOW_ERROR = 19001;

 	/**
 	 * Handler(Callback) with no Looper argument binds to the Looper of the thread that builds this
 	 * object, so listener callbacks run there and not on the polling thread. It turns the private
 	 * what codes into the public TYPE_ codes and passes arg1 and obj through unchanged.
 	 */
 	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			try {
				 
				switch (msg.what) {

				case CARD_INIT_OK: // 读卡器初始化成功
					readCardListener.onReadCardStateChanged(TYPE_CARD_INIT_OK, msg.arg1, (String)msg.obj);
					break;
				case CARD_INIT_FAIL: //读卡器初始化失败
					readCardListener.onReadCardStateChanged(TYPE_CARD_INIT_FAIL, msg.arg1, (String)msg.obj);
					break;
				case FIND_CARD_SUCCESS: //读到卡
					readCardListener.onReadCardStateChanged(TYPE_FIND_CARD_SUCCESS, msg.arg1, (String)msg.obj);
					break;
				case UNKNOW_ERROR: //未知错误
					readCardListener.onReadCardStateChanged(TYPE_UNKNOW_ERROR, msg.arg1, (String)msg.obj);
					break;

				}
 
			
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	});
	 
	/**
	 * is_anticoll defaults to true, so by default a card held on the reader is reported once, not
	 * on every poll.
	 */
	public ReadCardApi(Context context,ReadCardListener readCardListener){
		this.context = context;
		this.readCardListener = readCardListener;
		this.is_anticoll = true;
		this.cardid_format = 0;
		this.cardid_poloar = 0;
		this.is_spi_reader = false;
		this.is_h09_reader = false;
	}
	
	public void SetCardidFormat(int format){
		cardid_format = format; 
	};
	
	public void SetCardidPoloar(int poloar){
		cardid_poloar = poloar;
	};
	
   /**
    * Handles USB attach and detach for the two USB reader models, picked by the product and vendor
    * ID pair tested below. It is registered without a Handler, so onReceive runs on the main
    * thread, including the one-second sleep on attach.
    */
   private final BroadcastReceiver mUsbStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        
        	String action = intent.getAction();
        	UsbDevice usb_device = null;
            Bundle bundle = intent.getExtras();
          
            usb_device = (UsbDevice) (bundle.get(UsbManager.EXTRA_DEVICE)); // 获取到USB设备对象

            if (usb_device != null) {
            	// H11 读卡器
            	if(usb_device.getProductId() == 896 && usb_device.getVendorId() == 10473){
                	 // On attach the library is opened again and one request, anticollision and
                	 // select pass is run before the card is powered down. The result of that pass
                	 // is not used. Polling then resumes by setting isFindCard.
                	 if (action == UsbManager.ACTION_USB_DEVICE_ATTACHED) { 
                         Log.e("HGT", "ValreRix Usb card attached :");
                         
                 		 byte[] card_type = new byte[2];
                 		 byte mode = 0x52;
                 		 
                 		 int ret  = CardAPI.hy_init_card(context);
                 		 if( ret == 1){
                 			Log.e("HGT", "hy_init_card ok");
                 			 
                 			int st =0;
                 			
                 			CardAPI.rf_select_protocal("A");
                 			st = CardAPI.hy_rf_request(card_type,mode);
                 			if(st >= 0){
 		         				byte[] card_no = new byte[4];
 		         				st = CardAPI.hy_rf_Anticoll(card_no);
 		         				if(st >= 0){
 		         				   st = CardAPI.hy_rf_SelectCard(card_no);
 		         				} 
                 			}
                 			
 		         		    CardAPI.hy_rf_CpuCardPowerDown();
 		         		   
 		         		   try {  
 		         			   Thread.sleep(1000);
 		         		   } catch (InterruptedException e2) {
 		         			   e2.printStackTrace();
 		         		   }
                 			
 		         		   isFindCard = true;
                 		 }
                 		 else{
                 			Log.e("HGT", "hy_init_card failed");
                 		 }
                     }else if (action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
                    	 Log.e("HGT", "ValreRix Usb card deattached ");
                    	 isFindCard = false;
                         CardAPI.hy_exit_card();
                    	 
                     }
                }
            	// H09 读卡器
            	else if(usb_device.getProductId() == 52445 && usb_device.getVendorId() == 3368){
	               	 if (action == UsbManager.ACTION_USB_DEVICE_ATTACHED) { 
	                    Log.e("HGT", "ValreRix H09 Usb card attached :");
	                    
	            		 byte[] card_type = new byte[2];
	            		 byte mode = 0x52;
	            		 // Same attach sequence as the other model, but this library reports
	            		 // success as 1 rather than any value of 0 or more.
	            		 int ret  = H09UsbCardAPI.h09_usb_card_init_card(context); 
	            		 if( ret == 1){
	            			Log.e("HGT", "hy_init_card ok");
	            			 
	                			int st =0;
	                			
	                			H09UsbCardAPI.h09_usb_card_select_protocal("A");
	                			st = H09UsbCardAPI.h09_usb_card_request(card_type, mode);
	                			if(st == 1){
		         				    byte[] card_no = new byte[4];
		         					
		         					st = H09UsbCardAPI.h09_usb_card_Anticoll(card_no);
		         					if(st == 1){
		        		        		 byte[] sak = new byte[1];
		        		        		 
		         					     st = H09UsbCardAPI.h09_usb_card_SelectCard_WithSak(card_no,sak);
		         					}
	                			}
	                			
	                			H09UsbCardAPI.h09_usb_card_CpuCardPowerDown();
	                			
	                			try {
	    								Thread.sleep(1000);
	    						} catch (InterruptedException e2) {
	    							e2.printStackTrace();
	    						}
	                			
	            			 isFindCard = true;
	            		 }
	            		 else{
	            			Log.e("HGT", "hy_init_card failed");
	            		 }
	                } else if (action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
	                   Log.e("HGT", "ValreRix  H09  Usb card deattached ");
	                   isFindCard = false;
	                   H09UsbCardAPI.h09_usb_card_exit_card();
	                }
            	}
            }
        }
    };
    
	/**
	 * Probes the readers in a fixed order and keeps the first that opens. Once isInit is set,
	 * further calls return at once until stopReadCard runs.
	 */
	public void startReadCard() {
		if (isInit) {
			return;
		}
		
		//初始化变量
		card_tmp[0] = 0;
		card_tmp[1] = 0;
		card_tmp[2] = 0;
		card_tmp[3] = 0;
		count_reqCardFaile = 0;
		
		// The library opened by this probe is left open; stopReadCard closes it later.
		if(H09UsbCardAPI.h09_usb_card_init_card(context) ==1){
			
			// 注册Usb监听广播
	        is_h09_reader = true;
	        IntentFilter filter = new IntentFilter();
	        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
	        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
	        context.registerReceiver(mUsbStateChangeReceiver, filter);
	        handler.sendMessage(handler.obtainMessage(CARD_INIT_OK, 0, 0, "初始化H09读卡器成功"));
		}
		else{
			 // Only the two USB readers register the attach and detach receiver, which is why
			 // stopReadCard unregisters it only in those two branches.
			 if(CardAPI.hy_init_card(context) ==1){
				
					// 注册Usb监听广播
			        is_h11_usb_reader = true;
			        IntentFilter filter = new IntentFilter();
			        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			        context.registerReceiver(mUsbStateChangeReceiver, filter);
			        handler.sendMessage(handler.obtainMessage(CARD_INIT_OK, 0, 0, "初始化usb读卡器成功"));
			 }
			 else{ 
					// 初始化
					if (nfc.NfcOpen() == 0) {
						is_spi_reader = true;
						handler.sendMessage(handler.obtainMessage(CARD_INIT_OK, 0, 0, "初始化SPI读卡器成功"));
					} else {
						// The serial reader is tried only after the SPI open has failed.
						if (nfc.NfcUartOpen("/dev/ttyS1") == 0) {
							is_uart_reader = true;
							handler.sendMessage(handler.obtainMessage(CARD_INIT_OK, 0, 0, "初始化不带mcu串口读卡器成功"));
						} else {
							// If every probe fails, isInit stays false, so a later startReadCard
							// can try again.
							handler.sendMessage(handler.obtainMessage(CARD_INIT_FAIL, 0, 0, "初始化读卡器失败"));
							isInit = false;
							readCardThreadIsRunning = false;
							return;
						}
					}
			 }
		}
		// Both flags must be true before readCard starts, because the polling loop checks them
		// straight away. isInit is set last.
		readCardThreadIsRunning = true;
		isFindCard = true;
		readCard();
		isInit = true;
	}
	
	/**
	 * Opens the first reader that responds and closes it again, leaving no state in any instance.
	 * Because the checks are chained with else-if, at most one reader is opened.
	 */
	public static boolean isExist(Context context){
		boolean cardisExist = false;	
		
		if(H09UsbCardAPI.h09_usb_card_init_card(context) ==1){
        	cardisExist = true;
        	H09UsbCardAPI.h09_usb_card_exit_card();
		}
		else if(CardAPI.hy_init_card(context) ==1){
        	cardisExist = true;
        	CardAPI.hy_exit_card();
		}
		else if(nfc.NfcOpen() == 0){
			nfc.NfcClose();
			cardisExist = true;
		}
		else if(nfc.NfcUartOpen("/dev/ttyS1") == 0){
			nfc.NfcUartClose();
			cardisExist = true;
		}
		
		return cardisExist;
	}
	

	
	/**
	 * Turns the antenna off on the first of the H09, CardAPI and SPI readers that opens, then
	 * closes that reader again.
	 */
	public static void closeAntenna(Context context){ 
        if(H09UsbCardAPI.h09_usb_card_init_card(context) ==1){
        	H09UsbCardAPI.h09_usb_card_SetAnntStatus((byte) 0);
        	H09UsbCardAPI.h09_usb_card_exit_card();
        }
        else if(CardAPI.hy_init_card(context) == 1){
        	CardAPI.hy_rf_SetAnntStatus((byte)0);
        	CardAPI.hy_exit_card();
        }else if(nfc.NfcOpen() == 0){
	        nfc.NfcSetAntennaStatus(0);
	        nfc.NfcClose();
		}
	
		// This check is a separate if, not part of the chain above, so the serial reader is tried
		// even when an earlier reader was found.
		if(nfc.NfcUartOpen("/dev/ttyS1") == 0){
			nfc.NfcUartSetAntennaStatus(0);
			nfc.NfcUartClose();
		}
		
	}
	
	/**
	 * Clearing readCardThreadIsRunning ends the polling loop after its current pass. Each branch
	 * turns the antenna off before closing its reader.
	 */
	public void stopReadCard() {
		if (!isInit) {
			return;
		}
		if(is_h09_reader){
			readCardThreadIsRunning = false;
			isFindCard = false;
			context.unregisterReceiver(mUsbStateChangeReceiver);
			H09UsbCardAPI.h09_usb_card_SetAnntStatus((byte) 0);
			H09UsbCardAPI.h09_usb_card_exit_card();
			isInit = false;
			is_h09_reader = false;
		}
		else if(is_spi_reader)
		{
			readCardThreadIsRunning = false;
			isFindCard = false;
			isInit = false;
			nfc.NfcSetAntennaStatus(0);
			nfc.NfcClose();
			is_spi_reader = false;
		}
		else if(is_uart_reader){
			readCardThreadIsRunning = false;
			isFindCard = false;
			isInit = false;
			nfc.NfcUartSetAntennaStatus(0);
			nfc.NfcUartClose();
			is_uart_reader = false;
		}
		else if(is_h11_usb_reader){
			readCardThreadIsRunning = false;
			isFindCard = false;
			context.unregisterReceiver(mUsbStateChangeReceiver);
			CardAPI.hy_rf_SetAnntStatus((byte)0);
			CardAPI.hy_exit_card();
			isInit = false;
			is_h11_usb_reader = false;
		}
		
	}
 
	 /**
	  * For the nfc readers the protocol argument is ignored. Instead the antenna is switched off
	  * and back on with a 10 ms gap, which resets the field.
	  */
	 public void select_protocal(String protocal){
		 
		 if(is_h09_reader){
			 H09UsbCardAPI.h09_usb_card_select_protocal(protocal);
		 }
		 else if(is_spi_reader){
		        nfc.NfcSetAntennaStatus(0);
		        try { Thread.sleep(10); } catch (InterruptedException e) { e.printStackTrace(); }
		        nfc.NfcSetAntennaStatus(1);	
		 }
		 else if(is_uart_reader){
		        nfc.NfcUartSetAntennaStatus(0);
		        try { Thread.sleep(10); } catch (InterruptedException e) { e.printStackTrace(); }
		        nfc.NfcUartSetAntennaStatus(1);		 
		 }
		 else if(is_h11_usb_reader){
			 CardAPI.rf_select_protocal(protocal);
		 }
	 }

	 
	 /**
	  * Returns 0 on success for every back end. Each back end signals success differently (1 for
	  * H09, 0 for nfc, any value of 0 or more for CardAPI). On failure the raw status is returned,
	  * so non-zero codes mean different things per reader. It returns -1 when no reader flag is
	  * set.
	  */
	 public int request_card(byte[]card_type,byte mode){
		int st = -1;
		if(is_h09_reader){
			st = H09UsbCardAPI.h09_usb_card_request(card_type, mode);
			if(st == 1){
				return 0;
			}	
		}
		else if(is_spi_reader){			
			st = nfc.NfcRequeset(mode, card_type);
			if(st == 0){
				return 0;
			}	
		}
		else if(is_uart_reader){
			st = nfc.NfcUartRequeset(mode, card_type);
			if(st == 0){
				return 0;
			}
		}
		else if(is_h11_usb_reader){
			st = CardAPI.hy_rf_request(card_type,mode);
			if(st >= 0){
				return 0;
			}	
		}

		return st;
	 }
	 
	 /**
	  * Uses the same success mapping as request_card: 1 for H09, 0 for nfc, 0 or more for CardAPI,
	  * each turned into 0.
	  */
	 public int Anticoll_card(byte[]card_no){
		int st = -1;
		if(is_h09_reader){
			st = H09UsbCardAPI.h09_usb_card_Anticoll(card_no);
			if(st == 1){
				return 0;
			}	
		}
		else if(is_spi_reader){			
			st = nfc.NfcAnticoll(card_no);
			if(st == 0){
				return 0;
			}	
		}
		else if(is_uart_reader){
			st = nfc.NfcUartAnticoll(card_no);
			if(st == 0){
				return 0;
			}
		}
		else if(is_h11_usb_reader){
			st = CardAPI.hy_rf_Anticoll(card_no);
			if(st >= 0){
				return 0;
			}	
		}

		return st;
	 }
	 
	 /**
	  * For the H09 and CardAPI readers, any status other than -1 or -2 counts as success.
	  */
	 public int Select_card(byte[]card_no,byte[]sak){
		int st = -1;
		if(is_h09_reader){
			st = H09UsbCardAPI.h09_usb_card_SelectCard_WithSak(card_no, sak);
			if(st != -2 && st != -1){
				return 0;
			}	
		}
		else if(is_spi_reader){			
			st = nfc.NfcSelect(card_no,sak);
			if(st == 0){
				return 0;
			}	
		}
		else if(is_uart_reader){
			st = nfc.NfcUartSelect(card_no,sak);
			if(st == 0){
				return 0;
			}
		}
		else if(is_h11_usb_reader){
			st = CardAPI.hy_rf_SelectCard_WithSak(card_no,sak);
			if(st != -2 && st != -1){
				return 0;
			}	
		}

		return st;
	 }
	 
	 /**
	  * Unlike Anticoll_card, the CardAPI branch here accepts only 1 as success.
	  */
	 public int Anticoll_level2_card(byte[]card_no){
		int st = -1;
		if(is_h09_reader){
			st = H09UsbCardAPI.h09_usb_card_Anticoll_leve2(card_no);
			if(st == 1){
				return 0;
			}	
		}
		else if(is_spi_reader){			
			st = nfc.NfcAnticollLevel2(card_no);
			if(st == 0){
				return 0;
			}	
		}
		else if(is_uart_reader){
			st = nfc.NfcUartAnticollLevel2(card_no);
			if(st == 0){
				return 0;
			}
		}
		else if(is_h11_usb_reader){
			st = CardAPI.hy_rf_Anticoll_leve2(card_no);
			if(st == 1){
				return 0;
			}	
		}
		
		return st;
	 }
	 /**
	  * Same success mapping as Select_card, applied to the second cascade level.
	  */
	 public int Select_level2_card(byte[]card_no,byte[]sak){
		int st = -1;
		if(is_h09_reader){
			st = H09UsbCardAPI.h09_usb_card_SelectCard_WithSak_leve2(card_no, sak);
			if(st != -2 && st != -1){
				return 0;
			}	
		}
		else if(is_spi_reader){			
			st = nfc.NfcSelectLevel2(card_no,sak);
			if(st == 0){
				return 0;
			}	
		}
		else if(is_uart_reader){
			st = nfc.NfcUartSelectLevel2(card_no,sak);
			if(st == 0){
				return 0;
			}
		}
		else if(is_h11_usb_reader){
			st = CardAPI.hy_rf_SelectCard_WithSak_leve2(card_no,sak);
			if(st != -2 && st != -1){
				return 0;
			}	
		}
		return st;
	 }
	
	 /**
	  * Runs one poll: request, anticollision, select, and if needed the second cascade level. It
	  * reports the UID only when it differs from card_tmp, or always when is_anticoll is false.
	  * Reporting clears isFindCard.
	  */
	 public void all_card_read(){
		 int st =0;
		 
		 try {  
     		 // Stays true unless is_anticoll is on and the UID matches card_tmp, so with
     		 // is_anticoll off every successful read is reported.
     		 boolean toSendMsg = true;
     		 byte[] card_type = new byte[2];
     		 byte mode = 0x52;
     		 
             // 1、复位  
     		 select_protocal("A");
     		
             st = request_card(card_type,mode);
     		 if(st == 0){
     			 
     				 // 防冲突
     				byte[] card_no = new byte[7];
 	         		st = Anticoll_card(card_no);
 					if(st == 0){
 						// 选卡
 			        	byte[] sak = new byte[1];
 			        	st = Select_card(card_no,sak);
 						if (st == 0 &&  handler !=null) {
 							// UID not complete: cascade level 2 (7-byte UID)
 							if((sak[0] & 0x04) != 0){
 								// 防冲突
 								byte[] card_no_ntag = new byte[7];
 								// The level-1 bytes 1 to 3 must be copied now, because
 								// Anticoll_level2_card writes into the same card_no array. For
 								// example, level-1 bytes 11 22 33 44 and level-2 bytes 55 66 77 88
 								// give the UID 22 33 44 55 66 77 88.
 								card_no_ntag[0] = card_no[1];
 								card_no_ntag[1] = card_no[2];
 								card_no_ntag[2] = card_no[3];
 					        	
 								st = Anticoll_level2_card(card_no);
 								if(st == 0){
 									
 									card_no_ntag[3] = card_no[0];
 									card_no_ntag[4] = card_no[1];
 									card_no_ntag[5] = card_no[2];
 									card_no_ntag[6] = card_no[3];
 		 							
 		 					        	byte[] sak1 = new byte[1];
 		 					        	
 		 					        	st = Select_level2_card(card_no,sak1);
 		 								// arg1 of the report carries sak[0] from the level-1
 		 								// select, not sak1. Polarity and decimal format are not
 		 								// applied to 7-byte UIDs.
 		 								if (st == 0 && handler !=null) {
 		 									count_reqCardFaile =0;
 		 									
 		 									if(is_anticoll){
 		 											if(!CardAPI.BytetoHex(card_tmp).equals(CardAPI.BytetoHex(card_no_ntag))){
 		 												toSendMsg = true;
 		 											}
 		 											else{
 		 												toSendMsg = false;
 		 											}
 		 									}
 		 							
 		 			                      	  // card_tmp is updated even when the report is
 		 			                      	  // skipped, so the next poll compares against this
 		 			                      	  // card.
 		 			                      	  card_tmp[0] = card_no_ntag[0];
 		 			                      	  card_tmp[1] = card_no_ntag[1];
 		 			                      	  card_tmp[2] = card_no_ntag[2];
 		 			                      	  card_tmp[3] = card_no_ntag[3];
 		 			                      	  
 		 			                      	  card_tmp[4] = card_no_ntag[4];
 		 			                      	  card_tmp[5] = card_no_ntag[5];
 		 			                      	  card_tmp[6] = card_no_ntag[6];
 		 			                      	  
 		 			                      	  if(toSendMsg){
 		 			                      		  // Polling stops here until closeCard or a USB attach
 		 			                      		  // sets isFindCard again.
 		 			                      		  isFindCard = false;
 		 			                      		  handler.sendMessage(handler.obtainMessage(FIND_CARD_SUCCESS, sak[0], 0, CardAPI.BytetoHex(card_tmp))); 	
 		 			                      	  }
 		 								}							
 								}
 							}
 							// 4-byte UID
 							else{
 								count_reqCardFaile =0;
 								
 								if(is_anticoll){
 									// Only the first 12 characters, four UID bytes, are compared. This path
 									// writes only card_tmp[0..3], so bytes 4 to 6 may still hold
 									// an earlier 7-byte UID.
 									if(!CardAPI.BytetoHex(card_tmp).substring(0, 12).equals(CardAPI.BytetoHex(card_no).substring(0, 12))){
 										toSendMsg = true;
 									}
 									else{
 										toSendMsg = false;
 									}
 								}
 	 							
 				    			  // Only bytes 0 to 3 are written, so the comparison above uses
 				    			  // just the first four bytes.
 				    			  card_tmp[0] = card_no[0];
 				    			  card_tmp[1] = card_no[1];
 				    			  card_tmp[2] = card_no[2];
 				    			  card_tmp[3] = card_no[3];
 				                  if(toSendMsg){
 				                	byte[] card_no_4_byte = new byte[4];
 				                	card_no_4_byte[0] = card_no[0];
 				                	card_no_4_byte[1] = card_no[1];
 				                	card_no_4_byte[2] = card_no[2];
 				                	card_no_4_byte[3] = card_no[3];
 				                	
 				                	isFindCard = false;
 				                	
 				                	// 极性处理
 				                	if(cardid_poloar == 1){
 				                		// Swaps bytes 0 and 3, then 1 and 2, which reverses the
 				                		// order: 12 34 56 78 becomes 78 56 34 12.
 				                		byte tmp = 0;
 				                		tmp = card_no_4_byte[3];
 				                		card_no_4_byte[3] = card_no_4_byte[0];
 				                		card_no_4_byte[0] = tmp;
 				                		
 				                		tmp = card_no_4_byte[2];
 				                		card_no_4_byte[2] = card_no_4_byte[1];
 				                		card_no_4_byte[1] = tmp;
 				                	}
 				                
 				                	// 十进制卡号处理
 				                	if(cardid_format == 1){
 				                		long card_dec_no;
 				                		// Built from card_no, not the swapped copy, with byte 0 as
 				                		// least significant. The long cast with & 0xFF stops
 				                		// negative bytes from sign-extending. For example, 12 34
 				                		// 56 78 gives 0x78563412, which is 2018915346.
 				                		card_dec_no = ((((long)card_no[3] & 0xFF) << 24) | (((long)card_no[2] & 0xFF) << 16)| (((long)card_no[1] & 0xFF) << 8)| ((long)card_no[0] & 0xFF)); 		
 				                		handler.sendMessage(handler.obtainMessage(FIND_CARD_SUCCESS, sak[0], 0,""+ card_dec_no));     
 				                	}
 				                	else{
 				                		handler.sendMessage(handler.obtainMessage(FIND_CARD_SUCCESS, sak[0], 0, CardAPI.BytetoHex(card_no_4_byte)));  
 				                	}
 				                  }
 							}
 						 }
 					}
     			
     			}else {
     				// The counter goes 0, 1, 2, so the third failed request in a row, and each one
     				// after it, clears the first four bytes of card_tmp. A card that is removed
     				// and presented again is then reported again. A successful select resets the
     				// counter.
     				if(count_reqCardFaile >1){
     					card_tmp[0] = 0;
  			      		card_tmp[1] = 0;
  			      		card_tmp[2] = 0;
  			      		card_tmp[3] = 0;	  			      		
     				}
     				else{
     					count_reqCardFaile++;
     				}
     			}
            	
     		  // This 50 ms pause runs only when the pass finishes without an exception.
     		  SystemClock.sleep(50);
           } catch (Exception e) {
               // Any exception in the pass is reported to the listener as TYPE_UNKNOW_ERROR with
               // arg1 113.
               if (handler != null) {
                   handler.sendMessage(handler.obtainMessage(UNKNOW_ERROR, 113, 0, "未知错误"));
               }
               Log.i("hgt", "Readcad Err :" + e.toString());
               e.printStackTrace();

        }
		 
	 }
	

	private void readCard() {
		// Each call creates a new cached pool and submits one looping task. The task ends only
		// when readCardThreadIsRunning becomes false.
		Executors.newCachedThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				while (readCardThreadIsRunning) {
            	  if(isFindCard == true) {
            		 all_card_read(); 
            	  }
            	}
			}
		});
	}
	
	
	public void setAnticollFlag(boolean flag){
		is_anticoll = flag;
	}
	
	/**
	 * The nfc readers have no beeper, so 1 is returned without doing anything. With no reader flag
	 * set, the call goes to CardAPI.
	 */
	public  int cardBeep(int time){
		if(is_h09_reader){
			return H09UsbCardAPI.h09_usb_card_beep(time);
		}
		else if(is_spi_reader){
			return 1;
		}
		else if(is_uart_reader){	
			return 1;
		}
		else{
			return CardAPI.hy_beep(time);
		}
	}
	

	/**
	 * The nfc calls take a block number, so sector * 4 gives the first block of the sector; for
	 * example, sector 3 becomes block 12. mode 1 selects key A and any other value selects key B.
	 * Their result is turned into 0 or -1, while the H09 and CardAPI results are returned
	 * unchanged.
	 */
	public int cardverifyPwd(byte[] key_buf,byte sector, byte mode){
		int ret = 0;
		if(is_h09_reader){
			return H09UsbCardAPI.h09_usb_card_verifyPwd(key_buf, sector, mode);
		}
		else if(is_spi_reader){			
			if (mode == 1) {
				// card_tmp must already hold the current card's UID from all_card_read for this to
				// work.
				ret = nfc.NfcAuthenta((sector * 4), card_tmp, key_buf);
			} else {
				ret = nfc.NfcAuthentb((sector * 4), card_tmp, key_buf);
			}
			
			if (ret == 0) {
				ret = 0;
			}
			else{
				ret = -1;
			}
		}
		else if(is_uart_reader){
			if (mode == 1) {
				ret = nfc.NfcUartAuthenta((sector * 4), card_tmp, key_buf);
			} else {
				ret = nfc.NfcUartAuthentb((sector * 4), card_tmp, key_buf);
			}
			
			if (ret == 0) {
				ret = 0;
			}
			else{
				ret = -1;
			}
		}
		else{
			return CardAPI.hy_rf_verifyPwd(key_buf, sector, mode);
		}
		
		return ret;
	}
	
	/**
	 * Passes mode 1 to the H09 reader; the other readers take no mode.
	 */
	public int cardReadBlock(byte block,byte[] data){
		if(is_h09_reader){
			return H09UsbCardAPI.h09_usb_card_read(block, data, (byte)1);
		}
		else if(is_spi_reader){
			return nfc.NfcMf1Read(block, data);
		}
		else if(is_uart_reader){
			return nfc.NfcUartMf1Read(block, data);
		}
		else{
			return CardAPI.hy_rf_read(block, data);
		}
	}
	
	/**
	 * mode reaches only the H09 reader; the other branches ignore it.
	 */
	public int cardReadBlock(byte block,byte[] data,byte mode){
		if(is_h09_reader){
			return H09UsbCardAPI.h09_usb_card_read(block, data, mode);
		}
		else if(is_spi_reader){
			return nfc.NfcMf1Read(block, data);
		}
		else if(is_uart_reader){
			return nfc.NfcUartMf1Read(block, data);
		}
		else{
			return CardAPI.hy_rf_read(block, data);
		}
	}
	
	/**
	 * Passes mode 1 to the H09 reader; the other readers take no mode.
	 */
	public int cardWriteBlock(byte block, byte[] data){
		if(is_h09_reader){
			return H09UsbCardAPI.h09_usb_card_write(block, data, (byte)1);
		}
		else if(is_spi_reader){
			return nfc.NfcMf1Write(block, data);
		}
		else if(is_uart_reader){
			return nfc.NfcUartMf1Write(block, data);
		}
		else{
			return CardAPI.hy_rf_write(block, data);
		}
	}
	
	/**
	 * mode reaches only the H09 reader; the other branches ignore it.
	 */
	public int cardWriteBlock(byte block, byte[] data,byte mode){
		if(is_h09_reader){
			return H09UsbCardAPI.h09_usb_card_write(block, data, mode);
		}
		else if(is_spi_reader){
			return nfc.NfcMf1Write(block, data);
		}
		else if(is_uart_reader){
			return nfc.NfcUartMf1Write(block, data);
		}
		else{
			return CardAPI.hy_rf_write(block, data);
		}
	}
	
	public int cardReadBlockWithPwd(byte block, byte data[],byte[] key_buf,byte mode){
		// Integer division gives the sector for the verify calls; for example, block 13 gives
		// sector 3. The nfc branches authenticate with the block itself instead.
		byte sector = (byte) (block / 4);
		
		// Returns the status of the last step that ran: the verify status if verification failed,
		// or the read status otherwise. The success test per back end is 1 for H09, 0 for nfc, and
		// 0 or more for CardAPI.
		int st = 0;
		if(is_h09_reader){
			st = H09UsbCardAPI.h09_usb_card_verifyPwd(key_buf, sector, mode);
			if(st == 1){
				st = H09UsbCardAPI.h09_usb_card_read(block, data, mode);
			}
		}
		else if(is_spi_reader){			
			if (mode == 1) {
				st = nfc.NfcAuthenta(block, card_tmp, key_buf);
			} else {
				st = nfc.NfcAuthentb(block, card_tmp, key_buf);
			}
			
			if (st == 0) {
				st = nfc.NfcMf1Read(block, data);
			}
		}
		else if(is_uart_reader){
			if (mode == 1) {
				st = nfc.NfcUartAuthenta(block, card_tmp, key_buf);
			} else {
				st = nfc.NfcUartAuthentb(block, card_tmp, key_buf);
			}
			if (st == 0) {
				st = nfc.NfcUartMf1Read(block,data);
			}
		}
		else{
			st = CardAPI.hy_rf_verifyPwd(key_buf, sector, mode);
			if(st >= 0){
				st = CardAPI.hy_rf_read(block, data);
			}
		}
		
		return st;
	}
	
	public int cardWriteBlockWithPwd(byte block, byte[] data,byte[] key_buf,byte mode){
		// Same sector derivation and status rules as cardReadBlockWithPwd, with a write in place
		// of the read.
		byte sector = (byte) (block / 4);
		
		int st = 0;
		if(is_h09_reader){
			st = H09UsbCardAPI.h09_usb_card_verifyPwd(key_buf, sector, mode);
			if(st == 1){
				st = H09UsbCardAPI.h09_usb_card_write(block, data, mode);
			}
		}
		else if(is_spi_reader){			
			if (mode == 1) {
				st = nfc.NfcAuthenta(block, card_tmp, key_buf);
			} else {
				st = nfc.NfcAuthentb(block, card_tmp, key_buf);
			}
			
			if (st == 0) {
				st = nfc.NfcMf1Write(block, data);
			}
		}
		else if(is_uart_reader){
			if (mode == 1) {
				st = nfc.NfcUartAuthenta(block, card_tmp, key_buf);
			} else {
				st = nfc.NfcUartAuthentb(block, card_tmp, key_buf);
			}
			if (st == 0) {
				st = nfc.NfcUartMf1Write(block,data);
			}
		}
		else{
			st = CardAPI.hy_rf_verifyPwd(key_buf, sector, mode);
			if(st >= 0){
				st = CardAPI.hy_rf_write(block, data);
			}
		}
		
		return st;
	}
	
	public int cardReadSector(byte sector,byte[] data,byte[] key_buf,byte mode){
		if(is_h09_reader){
			return H09UsbCardAPI.h09_usb_card_read_sector(sector, data, key_buf, mode);
		}
		else if(is_spi_reader){
			// The nfc sector calls take the UID from card_tmp, so a card must already have been
			// polled.
			return nfc.NfcMf1ReadSector(sector, mode, card_tmp, data, key_buf);
		}
		else if(is_uart_reader){
			return nfc.NfcUartMf1ReadSector(sector, mode, card_tmp, data, key_buf);
		}
		else{
			return CardAPI.hy_rf_read_sector(sector, data, key_buf, mode);
		}
	}
	
	/**
	 * len is used only by the H09 and CardAPI readers.
	 */
	public int cardWriteSector(byte sector,byte[] data,byte[] key_buf,byte len,byte mode){
		if(is_h09_reader){
			return H09UsbCardAPI.h09_usb_card_write_sector(sector, data, key_buf, len, mode);
		}
		else if(is_spi_reader){
			return nfc.NfcMf1WriteSector(sector, mode, card_tmp, data, key_buf);
		}
		else if(is_uart_reader){
			return nfc.NfcUartMf1WriteSector(sector, mode, card_tmp, data, key_buf);
		}
		else{
			return CardAPI.hy_rf_write_sector(sector, data, key_buf, len, mode);
		}
	}
	
	/**
	 * The nfc reset results are mapped from 0 to 1, so success reads as 1 for every reader. The
	 * reset length reported by nfc is discarded.
	 */
	public int cpuCardReset(byte []ast){
		if(is_h09_reader){
			return H09UsbCardAPI.h09_usb_card_CpuCardReset(ast);
		}
		else if(is_spi_reader){
			int ret;
			byte []rst_len = new byte[1];
			
			ret = nfc.NfcCpuRst(ast,rst_len);		
			if(ret == 0){
				ret = 1;
			}
			
			return ret;
		}
		else if(is_uart_reader){
			int ret;
			byte []rst_len = new byte[1];
			
			ret = nfc.NfcUartCpuRst(ast,rst_len);		
			if(ret == 0){
				ret = 1;
			}

			return ret;
		}
		else{
			return CardAPI.hy_rf_CpuCardReset(ast);
		}
	}
	public byte[] cpuCardSendCmd(byte []cpu_cmd, byte len){
		if(is_h09_reader){
			return H09UsbCardAPI.h09_usb_card_CpuCardSendCmd(cpu_cmd, len);
		}
		else if(is_spi_reader){
			byte[]rst;
			int []rev_len = new int[1];
			// The nfc reply goes into a 270-byte buffer and is then copied into an array of
			// exactly rev_len[0] bytes. rev_len[0] must not be more than 270. If the call leaves
			// it unset, the result is an empty array. len is ignored here and cpu_cmd.length is
			// sent instead.
			byte []tmp = new byte[270];
			
			nfc.NfcCpuCos(cpu_cmd, cpu_cmd.length,tmp, rev_len);
			rst = new byte[rev_len[0]];
			System.arraycopy(tmp, 0, rst, 0, rev_len[0]);
			
			return rst;
		}
		else if(is_uart_reader){
			byte[]rst;
			int []rev_len = new int[1];
			byte []tmp = new byte[270];
			
			nfc.NfcUartCpuCos(cpu_cmd, cpu_cmd.length,tmp, rev_len);
			rst = new byte[rev_len[0]];
			System.arraycopy(tmp, 0, rst, 0, rev_len[0]);
			
			return rst;
		}
		else{
			return CardAPI.hy_rf_CpuCardSendCmd(cpu_cmd, len);
		}
	}

	/**
	 * Sets isFindCard so the polling thread resumes and looks for the next card. The return value
	 * is 0 for both nfc readers.
	 */
	public int closeCard(){
		int ret = 0;
		
		if(is_h09_reader){
			ret = H09UsbCardAPI.h09_usb_card_CpuCardPowerDown();
		}
		else if(is_spi_reader){
			nfc.NfcCloseCard();
		}
		else if(is_uart_reader){
			// the UART reader has no power-down call
		}
		else{
			ret = CardAPI.hy_rf_CpuCardPowerDown();
		}
		
		isFindCard = true;
		
		return ret;
	}
	
	public int get_firmware_version(byte[] ver){
		if(is_h09_reader){
			return H09UsbCardAPI.h09_usb_card_get_firmware_version(ver);
		}
		else if(is_spi_reader){
			// The nfc version calls give no status, so 1 is returned whatever happens.
			nfc.NfcGetversion(ver);
			
			return 1;
		}
		else if(is_uart_reader){
			nfc.NfcUartGetversion(ver);
			
			return 1;
		}
		else{
			return CardAPI.hy_rf_get_firmware_version(ver);
		}
	}
	
	/**
	 * Does nothing unless the H09 reader is active.
	 */
	public void setH09CashBox(int value){
		if(is_h09_reader){
			H09UsbCardAPI.h09_set_cash_box_gpio_value(value);
		}
	}
	
}
