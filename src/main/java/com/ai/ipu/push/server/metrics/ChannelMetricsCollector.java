/*
 * Holds process-wide counters in static AtomicLong fields, so handlers on any channel thread can
 * update them without locks.
 */
package com.ai.ipu.push.server.metrics;

import java.util.concurrent.atomic.AtomicLong;

public class ChannelMetricsCollector {

   /**
    * Running total that grows by each delta passed to incrementRead.
    */
   private static AtomicLong readCount = new AtomicLong();

   private static AtomicLong writeCount = new AtomicLong();

   //实时消息连接数
   private static AtomicLong channelCount = new AtomicLong();

   /**
    * Counts every channel ever opened and is never decremented, unlike channelCount, which
    * ChannelMetricsHandler lowers when a channel closes.
    */
   private static AtomicLong channelAllCount = new AtomicLong();

   public static void incrementRead(long delta) {
       readCount.addAndGet(delta);
   }

   public static long countRead() {
       return readCount.get();
   }

   public static void incrementWrite(long delta) {
       writeCount.addAndGet(delta);
   }

   public static long countWrite() {

       return writeCount.get();
   }

   public static void incrementChannel() {
       channelCount.incrementAndGet();
   }

   /**
    * Paired with incrementChannel, so channelCount tracks the channels currently open.
    */
   public static void decrementChannel() {
       channelCount.decrementAndGet();
   }

   public static long countChannel() {
       return channelCount.get();
   }
   
   public static void incrementChannelAll() {
       channelAllCount.incrementAndGet();
   }
   
   public static long countChannelAll() {
       return channelAllCount.get();
   }

}
