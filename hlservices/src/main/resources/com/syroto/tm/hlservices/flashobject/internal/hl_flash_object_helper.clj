(ns com.syroto.tm.hlservices.flashobject.internal.hl-flash-object-helper
  "Reads the target's flash partition table. The descriptor object 0x100AFFFF holds the number of
  partitions N; partition i is described by object 0x100AFF00+i: its name (16 bytes, padded with
  spaces), its size in objects, its first and its last object id. Numbers are u32, big-endian."
  (:import (com.syroto.tm.hlservices.flashobject.internal IHLFlashObjectHelper PartitionBean)))

(def ^:private first-record 0x100AFF00)

(defn- u32
  "The big-endian u32 at offset of a list of bytes (0-255)."
  [bytes offset]
  (reduce #(bit-or (bit-shift-left %1 8) (bit-and (long %2) 0xFF)) 0 (take 4 (drop offset bytes))))

(defn create-flashobject-helper
  "The helper of the flash object service."
  []
  (reify IHLFlashObjectHelper
    (getPartitionsCount [_ raw-descriptor]
      (int (u32 raw-descriptor 0)))
    (getPartitionAddresses [_ all-addresses partitions-count]
      (java.util.ArrayList.
       (sort-by #(.longValue ^Number %)
                (filter #(<= first-record (.longValue ^Number %) (+ first-record partitions-count -1))
                        all-addresses))))
    (feedPartitionWith [_ partition-bean raw-partition]
      (doto ^PartitionBean partition-bean
        (.setName (.trim (String. (byte-array (map unchecked-byte (take 16 raw-partition))) "ISO-8859-1")))
        (.setSize (int (u32 raw-partition 16)))
        (.setStartId (u32 raw-partition 20))
        (.setEndId (u32 raw-partition 24))))))
