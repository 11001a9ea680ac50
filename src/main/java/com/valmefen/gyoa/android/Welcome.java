/*
 * Shows a splash layout, then opens MainTab and finishes itself after about 800 ms. Loading sets
 * the static idx to 1 and schedules a timer that fires every 100 ms and increments it. On the
 * ninth tick idx reaches 10, and from the timer thread the timer is cancelled, MainTab is started
 * and the activity is finished.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import java.util.Timer;
import java.util.TimerTask;

public class Welcome extends Activity{
    @Override    
    public void onCreate(Bundle savedInstanceState) {
    	Utility.addAct(this);
    	Utility.setDebug(this);
        super.onCreate(savedInstanceState);    
        //关闭Window既有标题的显示功能 
        requestWindowFeature(Window.FEATURE_NO_TITLE);    
        //设置Application的布局
        setContentView(R.layout.welcome);
        Utility.println("welcome");
        //短暂显示欢迎画面
        Loading();        
    }    
    /**
     * Static, so every Welcome instance shares it; Loading resets it to 1 each time it runs.
     */
    static int idx=0;
    Timer tr;
    void Loading(){
    	idx=1;
    	tr=new Timer();
    	tr.schedule(new TimerTask() { 
			@Override
			public void run() {
				idx++;
				if(idx>=10){
					tr.cancel();
					//由欢迎画面转换到主界面
					Intent intent = new Intent(  Welcome.this, MainTab.class);	
			        startActivity(intent);
			        finish();			      
				}
			}
			
          }, 0, 100); 			
    	
    }
  @Override
  protected void onResume() {
  	super.onResume();
  }
  @Override
  protected void onDestroy() {
  	super.onDestroy();
  }	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Reports every item as handled without acting on it.
		return true;
	}
}
