package com.talvonor.chat.service;

import org.springframework.stereotype.Service;

/**
 * 订单管理
 **/
@Service
public class OrderManager {
}
