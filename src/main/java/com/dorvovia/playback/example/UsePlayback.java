/*
 * Drives a Playback session from start to finish. It connects to a playback service, registers
 * platform details, then runs create, configure, setSource with the XML parameters and start, in
 * that order. If any step returns false, it prints the service's error message and exits with
 * status 1. It then polls for event batches once per second and prints each event by type. Polling
 * stops when a stopped event arrives or a poll returns null, and the session is then closed.
 */
package com.dorvovia.playback.example;

import com.dorvovia.playback.Playback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsePlayback {
    /**
     * Each parameter map maps option names to values. A map stays null unless the static block
     * below fills it, and setSource receives the map that matches the chosen source constant.
     */
    static Map<String, Object> tdParams = null;
    static Map<String, Object> odbcParams =  null;
    static Map<String, Object> xmlParams = null;
    static Map<String, Object> dlmParams = null;
    static Map<String, Object> binParams = null;
    static Map<String, Object> recParams = null;
    static Map<String, Object> kdbParams = null;

    static {
        tdParams = new HashMap<>();
        tdParams.put("host", "localhost");
        tdParams.put("user", "sybase");
        tdParams.put("password", "sybase");
        tdParams.put("target-stream", "BaseInput");
        tdParams.put("config-file", "/home/jdoe/p4/FM/CEP/esp/dev/r5/build/linux-x86_64.release/install/playback/config.xml");

        odbcParams = new HashMap<String, Object>();
        odbcParams.put("dsn", "sampledsn");
        odbcParams.put("query", "select * from trades");
        odbcParams.put("target-stream", "Trades");

        xmlParams = new HashMap<String, Object>();
        xmlParams.put("filename", "d:\\esp\\data\\input.xml");
        xmlParams.put("datemask", "%Y-%m-%dT%H:%M:%S");

        // add all other parameters as above ...
    }

    public static void main(String[] args) {
        try {
        	// Any exception from here through close, including a bad cast of an event field, goes
        	// to the single catch at the end, so close is skipped on that path.
        	Playback playback = new Playback("localhost", 9901);
        	playback.setPlatformInfo("localhost", 19011, "sybase", "sybase", false, false, null, -1, "ws1", "project1");

        	int i;
        	playback.getSupportedSources();
        	
        	if(!playback.create()) {
        		System.out.println("** Error creating");
        		System.out.println(playback.getErrorMessage());
        		System.exit(1);
        	}
        	  	
        	// This is called between create and configure, so the depth is set before
        	// configuration runs.
        	playback.setMessageDepth(300);
        	
        	if(!playback.configure()) {
        		System.out.println("** Error configuring");
        		System.out.println(playback.getErrorMessage());
        		System.exit(1);
        	}
        	
        	if(!playback.setSource(Playback.SRC_ESPXML, xmlParams)) {
        		System.out.println("** Error setsource");
        		System.out.println(playback.getErrorMessage());
        		System.exit(1);
        	}
        	
        	if(!playback.start()) {
        		System.out.println("** Error start");
        		System.out.println(playback.getErrorMessage());
        		System.exit(1);
        	}
        	
            boolean more = true;
            List<Map<String,Object>> events = null;
            int ecount = 0;

            // A stopped event clears this flag, but the loop still finishes the current batch,
            // sleeps and increments the counter before it ends.
            while (more) {
                events = playback.getEvents();
                // Null marks a failed poll and ends the loop. An empty list just leads to another
                // one-second wait.
                if (events == null) {
                    System.out.println(playback.getErrorMessage());
                    break;
                }
                for (i=0; i<events.size(); ++i) {
                    Map<String, Object> event = events.get(i);
                    System.out.print("[" + event.get("eventTime") + "]");
                    // The type is unboxed from the event map, so a missing or non-integer entry
                    // throws and ends the run through the catch.
                    switch((int)event.get("type")){
                        case Playback.EV_STARTED:
                            System.out.println(" started.");
                            break;
                        case Playback.EV_STOPPED:
                            System.out.println(" stopped.");
                            more = false;
                            break;
                        case Playback.EV_ERROR:
                            System.out.println(" error. rec (" + event.get("errors") + ") - " + event.get("message"));
                            break;
                        case Playback.EV_WARNING:
                            System.out.println(" warning. rec (" + event.get("errors") + ") - " + event.get("message"));
                            break;
                        case Playback.EV_COMPLETION:
                            // The completion fraction is scaled to a percentage, so 0.25 prints as
                            // 25.0.
                            System.out.println(" %: " + ((double)event.get("complete") * 100.0) + " published:" + event.get("published") + " erorrs:" + event.get("errors"));
                            break;
                        default:
                            System.out.println("Unknown event");
                            break;
                }
            }
            
            Thread.sleep(1000);
            // This counts polls, not events. At one-second intervals the messages below appear
            // after about 2, 10 and 20 seconds.
            ecount++;
            
            // These branches only print. No rate is sent to the playback session.
            if (ecount == 2)
                {
                	System.out.println("rate 2.0");
                }
                if (ecount == 10)
                {
                    System.out.println("rate 10.0");
                }
                if (ecount == 20)
                {
                    System.out.println("rate 0.5");
                }
            }
            playback.close();
        	}
        	catch(Exception e){
        		e.printStackTrace();
        	}
        }
}
