package kd.bos.olap.tools
