(ns com.syroto.tm.hlservices.heapstatus.internal.hl-heap-status-helper
  "Decodes the heap lines of an RTK status dump. Each line holds six numbers: the block size, its
  links, the task id, the time, the block address and the address of the code that allocated the
  block, whose function is named from the decoding file (a memory-symbols file)."
  (:import (com.syroto.tm.hlservices.heapstatus IHeapStatusBean)
           (com.syroto.tm.hlservices.heapstatus.internal IHLHeapStatusHelper)
           (com.wavecom.spm.model.wpkg.util SymbolsParser)
           (org.eclipse.core.runtime Path)))

(defn function-namer
  "A function from a code address to the name of the symbol of decoding-file that holds it, or to
  the address in hex (0x and 8 digits) when no symbol does or there is no file."
  [^java.io.File decoding-file]
  (let [symbols (when (and decoding-file (.isFile decoding-file))
                  (SymbolsParser/parseSymbols (Path. (.getAbsolutePath decoding-file))))
        u32 #(bit-and (long %) 0xFFFFFFFF)]
    (fn [address]
      (let [a (u32 address)]
        (or (some (fn [^com.wavecom.spm.model.wpkg.MemorySymbol s]
                    (let [start (u32 (.getAddress s))]
                      (when (and (<= start a) (< a (+ start (.getSize s)))) (.getName s))))
                  symbols)
            (format "0x%08x" a))))))

(defn- int-of [^Number n] (Integer/valueOf (.intValue n)))

(defn create-heapstatus-helper
  "The helper of the heap status service."
  []
  (reify IHLHeapStatusHelper
    (decodeHeapStatus [_ response decoding-file]
      (let [function-name (function-namer decoding-file)]
        (java.util.ArrayList.
         (for [[size links task time address caller] response
               :let [function (function-name caller)]]
           (reify IHeapStatusBean
             (getBlockSize [_] (int-of size))
             (getLinks [_] (int-of links))
             (getTaskId [_] (int-of task))
             (getTimestamp [_] (int-of time))
             (getBlockAddress [_] (int-of address))
             (getFunctionName [_] function))))))))
