package com.welrerio.syncclient.task;

/**
     * 
     * @category 协议接口
     *
     */
    public interface IProtocol {
        /**
         * 将协议类到处为二进制数据流
         * @return 二进制数据流
         */
        public byte[] toBytes();
    }
