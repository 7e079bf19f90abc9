package com.talsatix.shared.concurrent
