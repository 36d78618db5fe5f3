package com.jalrevel.rtmpcamera
