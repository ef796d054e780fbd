package com.lordetro.workstation.kaixin;

/**
 * Selects which kind of list content is handled.
 */
enum ContentMode {
    IMG_MODE,//可贴图的列表，文本和图像的区别在于，是否有图片
    CHECKLIST_MODE,//单条文本的列表
    OB_RECORD_MODE//单条文本的列表,记录观察日志
}
